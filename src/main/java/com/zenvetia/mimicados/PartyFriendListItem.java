package com.zenvetia.mimicados;

/**
 * One player row: the name, the picture's address (empty for none) and the score, shown only when
 * showScore is set, as in the ranking.
 */
public class PartyFriendListItem {

	String name;
	boolean showScore;
	/**
	 * Must not be null; the adapter calls equals on it.
	 */
	String imageUrl;
	/**
	 * Shown as plain digits, and only when showScore is set.
	 */
	int score;

	public PartyFriendListItem(String name, boolean showScore, String imageUrl, int score) {
		this.name = name;
		this.showScore = showScore;
		this.imageUrl = imageUrl;
		this.score = score;
	}
}
