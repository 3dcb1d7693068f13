/*
 * Mutable holder for one bargain list entry: image URL, goods name, price, count, id and an
 * attribute JSON string. The getters and setters read and write these strings with no checks or
 * conversion.
 */
package com.valtavex.user.itembean;

public class BargainListItem
{
    private String imgurl;
    private String goodsname;
    private String price;
    private String gotnum;
    private String ssid;
    private String attrjson;

    /**
     * The argument order differs from the field order: attrjson is fifth and ssid last. Positional
     * callers must follow that order. No argument is parsed or checked.
     */
    public BargainListItem(String imgurl, String goodsname, String price, String gotnum, String attrjson,String ssid)
    {
        this.imgurl = imgurl;
        this.goodsname = goodsname;
        this.price = price;
        this.gotnum = gotnum;
        this.ssid = ssid;
        this.attrjson=attrjson;
    }

    public String getAttrjson()
    {
        return attrjson;
    }

    public String getGoodsname()
    {
        return goodsname;
    }

    public String getGotnum()
    {
        return gotnum;
    }

    public String getImgurl()
    {
        return imgurl;
    }

    public String getPrice()
    {
        return price;
    }

    public String getSsid()
    {
        return ssid;
    }

    public void setAttrjson(String attrjson)
    {
        this.attrjson = attrjson;
    }

    public void setGoodsname(String goodsname)
    {
        this.goodsname = goodsname;
    }

    public void setGotnum(String gotnum)
    {
        this.gotnum = gotnum;
    }

    public void setImgurl(String imgurl)
    {
        this.imgurl = imgurl;
    }

    public void setPrice(String price)
    {
        this.price = price;
    }

    public void setSsid(String ssid)
    {
        this.ssid = ssid;
    }
}
