/*
 * Mutable holder for one "you may like" goods entry: image, name, price, sales count, id, type and
 * a self-sell flag. The constructor stores the seven strings as given, and the getters and setters
 * expose them unchanged, with no parsing or validation.
 */
package com.valtavex.user.itembean;

public class InviteLikeItem
{
    private String goodsimg;
    private String goodsname;
    private String goodsprice;
    private String goodssellnum;
    private String goodstype;
    private String isSelfSell;
    private String ssid;

    /**
     * The argument order differs from the field order: ssid is fifth, goodstype sixth and
     * isSelfSell seventh. Positional callers must keep that order, because a swap compiles without
     * error.
     */
    public InviteLikeItem(String goodsimg, String goodsname, String goodsprice, String goodssellnum,String ssid,String goodstype,String isSelfSell)
    {
        this.goodsimg = goodsimg;
        this.goodsname = goodsname;
        this.goodsprice = goodsprice;
        this.goodssellnum = goodssellnum;
        this.ssid=ssid;
        this.goodstype=goodstype;
        this.isSelfSell=isSelfSell;
    }

    public String getGoodsimg()
    {
        return goodsimg;
    }

    public String getGoodsname()
    {
        return goodsname;
    }

    public String getGoodsprice()
    {
        return goodsprice;
    }

    public String getGoodssellnum()
    {
        return goodssellnum;
    }

    public String getGoodstype()
    {
        return goodstype;
    }

    public String getIsSelfSell()
    {
        return isSelfSell;
    }

    public String getSsid()
    {
        return ssid;
    }

    public void setGoodsimg(String goodsimg)
    {
        this.goodsimg = goodsimg;
    }

    public void setGoodsname(String goodsname)
    {
        this.goodsname = goodsname;
    }

    public void setGoodsprice(String goodsprice)
    {
        this.goodsprice = goodsprice;
    }

    public void setGoodssellnum(String goodssellnum)
    {
        this.goodssellnum = goodssellnum;
    }

    public void setGoodstype(String goodstype)
    {
        this.goodstype = goodstype;
    }

    public void setIsSelfSell(String isSelfSell)
    {
        this.isSelfSell = isSelfSell;
    }

    public void setSsid(String ssid)
    {
        this.ssid = ssid;
    }
}
