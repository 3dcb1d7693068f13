/*
 * Mutable holder for one group-buy recommendation: image, name, group price, group count, id and
 * self-sell flag as strings, plus the group status as an Integer. The status is parsed once in the
 * constructor and stored as a number from then on.
 */
package com.valtavex.user.itembean;

public class TuanRecommendItem
{
    private String goodsimg;
    private String goodsname;
    private String groupprice;
    private String goodspinnum;
    private Integer group_status;
    private String ssid;
    private String isSelfSell;

    /**
     * group_status is the last argument and is the only one converted.
     */
    public TuanRecommendItem(String goodsimg, String goodsname, String groupprice, String goodspinnum,String ssid,String isSelfSell,String group_status)
    {
        this.goodsimg = goodsimg;
        this.goodsname = goodsname;
        this.groupprice = groupprice;
        this.goodspinnum = goodspinnum;
        this.ssid=ssid;
        this.isSelfSell=isSelfSell;
        // Unlike the other arguments, this is parsed with no empty-string check. So "" or null
        // throws NumberFormatException, and "1" becomes 1.
        this.group_status=Integer.parseInt(group_status);
    }

    public String getGoodsimg()
    {
        return goodsimg;
    }

    public String getGoodsname()
    {
        return goodsname;
    }

    public String getGoodspinnum()
    {
        return goodspinnum;
    }

    public Integer getGroup_status()
    {
        return group_status;
    }

    public String getGroupprice()
    {
        return groupprice;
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

    public void setGoodspinnum(String goodspinnum)
    {
        this.goodspinnum = goodspinnum;
    }

    /**
     * Takes an Integer, so null can be stored here even though the constructor always stores a
     * parsed number.
     */
    public void setGroup_status(Integer group_status)
    {
        this.group_status = group_status;
    }

    public void setGroupprice(String groupprice)
    {
        this.groupprice = groupprice;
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
