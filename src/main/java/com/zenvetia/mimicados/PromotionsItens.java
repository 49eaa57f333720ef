package com.zenvetia.mimicados;

/**
 * Plain holder for one promotion; for word promotions value is the phrase and wordId is set,
 * otherwise value is a link URL and wordId is 0.
 */
public class PromotionsItens {

    public int id;
    public String type;
    public int reward;
    public String value;
    public String bannerUrl;
    public int wordId;

    public PromotionsItens(int iden, String typ, int rewar, String valu, String url, int word_id) {

        id = iden;
        type = typ;
        reward = rewar;
        value = valu;
        bannerUrl = url;
        wordId = word_id;

    }

}
