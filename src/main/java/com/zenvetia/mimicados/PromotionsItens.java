/*
 * Holds one promotion parsed by PromotionsActivity; value is a link URL or a word phrase, and
 * wordId stays 0 except for "Word" promotions.
 */
package com.zenvetia.mimicados;

public class PromotionsItens {

    public int id;
    public String type;
    public int reward;
    public String value;
    public String bannerUrl;
    public int wordId;

    public PromotionsItens(int id, String type, int reward, String value, String bannerUrl, int wordId) {

        this.id = id;
        this.type = type;
        this.reward = reward;
        this.value = value;
        this.bannerUrl = bannerUrl;
        this.wordId = wordId;

    }

}
