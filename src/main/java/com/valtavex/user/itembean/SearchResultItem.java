/*
 * Mutable holder for one search result: image URL, goods name, single price, group price, id and
 * type. Every value stays a string exactly as passed, and the getters and setters read and write
 * them without conversion.
 */
package com.valtavex.user.itembean;

public class SearchResultItem
{
    private String imgurl;
    private String goodsname;
    private String singleprice;
    private String groupprice;
    private String ssid;
    private String type;

    /**
     * ssid comes before type here, although both follow the two prices. Nothing is parsed, so
     * price strings are kept as given.
     */
    public SearchResultItem(String imgurl, String goodsname, String singleprice, String groupprice, String ssid,String type)
    {
        this.imgurl = imgurl;
        this.goodsname = goodsname;
        this.singleprice = singleprice;
        this.groupprice = groupprice;
        this.ssid=ssid;
        this.type=type;
    }

    public String getGoodsname()
    {
        return goodsname;
    }

    public String getGroupprice()
    {
        return groupprice;
    }

    public String getImgurl()
    {
        return imgurl;
    }

    public String getSingleprice()
    {
        return singleprice;
    }

    public String getSsid()
    {
        return ssid;
    }

    public String getType()
    {
        return type;
    }

    public void setGoodsname(String goodsname)
    {
        this.goodsname = goodsname;
    }

    public void setGroupprice(String groupprice)
    {
        this.groupprice = groupprice;
    }

    public void setImgurl(String imgurl)
    {
        this.imgurl = imgurl;
    }

    public void setSingleprice(String singleprice)
    {
        this.singleprice = singleprice;
    }

    public void setSsid(String ssid)
    {
        this.ssid = ssid;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
