/*
 * Serializable description of a purchasable item: a period type, an amount, a quantity and an info
 * tag, plus optional id and display text. Predefined constants cover fixed combinations, each
 * tagging itself with its own constant name.
 */
package com.ixrozo.core;

import java.io.Serializable;

public class PayGoods implements Serializable {

    /**
     * The constants below combine these: FC and DC use TYPE_YEAR, DMC and MC use TYPE_MONTH; DC
     * has buynum 0, FC and DMC 1, and MC's buynum falls as the amount rises (3, 2, 1).
     */
    public static final int TYPE_YEAR = 2;
    public static final int TYPE_MONTH = 1;
    
    public static final int MONEY_30 = 30;
    public static final int MONEY_50 = 50;
    public static final int MONEY_100 = 100;
    
    /**
     * Only the DC entries use these three amounts.
     */
    public static final int NONEY_200 = 200;
    public static final int NONEY_300 = 300;
    public static final int NONEY_500 = 500;
    
    //fc
    public static final PayGoods FC_30 = new PayGoods(TYPE_YEAR, MONEY_30, 1, "FC_30");
    public static final PayGoods FC_50 = new PayGoods(TYPE_YEAR, MONEY_50, 1, "FC_50");
    public static final PayGoods FC_100 = new PayGoods(TYPE_YEAR, MONEY_100, 1, "FC_100");
    
    //dc
    public static final PayGoods DC_30 = new PayGoods(TYPE_YEAR, MONEY_30, 0, "DC_30");
    public static final PayGoods DC_50 = new PayGoods(TYPE_YEAR, MONEY_50, 0, "DC_50");
    public static final PayGoods DC_100 = new PayGoods(TYPE_YEAR, MONEY_100, 0, "DC_100");
    public static final PayGoods DC_200 = new PayGoods(TYPE_YEAR, NONEY_200, 0, "DC_200");
    public static final PayGoods DC_300 = new PayGoods(TYPE_YEAR, NONEY_300, 0, "DC_300");
    public static final PayGoods DC_500 = new PayGoods(TYPE_YEAR, NONEY_500, 0, "DC_500");
    
    //dmc
    public static final PayGoods DMC_30 = new PayGoods(TYPE_MONTH, MONEY_30, 1, "DMC_30");
    public static final PayGoods DMC_50 = new PayGoods(TYPE_MONTH, MONEY_50, 1, "DMC_50");
    public static final PayGoods DMC_100 = new PayGoods(TYPE_MONTH, MONEY_100, 1, "DMC_100");
    
    //mc
    public static final PayGoods MC_30 = new PayGoods(TYPE_MONTH, MONEY_30, 3, "MC_30");
    public static final PayGoods MC_50 = new PayGoods(TYPE_MONTH, MONEY_50, 2, "MC_50");
    public static final PayGoods MC_100 = new PayGoods(TYPE_MONTH, MONEY_100, 1, "MC_100");
    
    /**
     * Public and mutable, so writing a field of a shared constant such as FC_30 changes it for
     * every user; goodsId and the display fields stay null unless assigned.
     */
    public String goodsId;
    /**
     * Trailing values show examples, e.g. FC_30 holds type 2, money 30 and buynum 1.
     */
    public int type;// 2
    public int money;// 30
    public int buynum;// 1
    public String info;
    public String tag;
    
    public String title;
    public String detail;
    public String gift;
    public String validData;

    public PayGoods() {
    }
    
    /**
     * Leaves goodsId null; use the five-argument form when an id is known.
     */
    public PayGoods(int type, int money, int num, String info){
        this.type = type;
        this.money = money;
        this.buynum = num;
        this.info = info;
    }
    
    public PayGoods(String id, int type, int money, int num, String info){
        this.type = type;
        this.money = money;
        this.buynum = num;
        this.info = info;
        this.goodsId = id;
    }
}
