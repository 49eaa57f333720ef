/*
 * Carries one sent challenge as read by VideoListSentAdapter: friend name, word, and a status
 * string that picks the row icon.
 */
package com.zenvetia.mimicados;

public class VideoListSentItem {

	String friendName;
	String word;
	String status;
	
	public VideoListSentItem(String friendName, String word, String status)
	{
		this.friendName = friendName;
		this.word = word;
		this.status = status;
	}
	
}
