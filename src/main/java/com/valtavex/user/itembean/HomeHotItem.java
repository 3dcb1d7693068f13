/*
 * Mutable holder for one hot-goods entry on the home list, with name, image, three prices,
 * earnings, type, id and a self-sell flag as strings. The group status is the one numeric field.
 * It is parsed to an int in the constructor, and the getters and setters work on that int
 * afterwards.
 */
package com.valtavex.user.itembean;

public class HomeHotItem
{
    private String goodsName;
    private String imgUrl;
    private String singlePrice;
    private String groupPrice;
    private String marketPrice;
    private String earn;
    private String goodsType;
    private String goodsId;
    private String isSelfSell;
    /**
     * Stored as an int, so the string form given to the constructor is not kept.
     */
    private int group_status;

    /**
     * Every argument is a string, including group_status, which is converted here. The other
     * values are stored as given.
     */
    public HomeHotItem(String goodsName, String imgUrl, String singlePrice, String groupPrice, String marketPrice, String earn, String goodsType, String goodsId,String isSelfSell,String group_status)
    {
        this.goodsName = goodsName;
        this.imgUrl = imgUrl;
        this.singlePrice = singlePrice;
        this.groupPrice = groupPrice;
        this.marketPrice = marketPrice;
        this.earn = earn;
        this.goodsType=goodsType;
        this.goodsId=goodsId;
        this.isSelfSell=isSelfSell;
        // An empty string becomes 0. Any other value goes to Integer.parseInt, so "2" becomes 2,
        // while a null or non-numeric value such as "abc" throws NumberFormatException and no item
        // is created.
        if("".equals(group_status))
        {
            this.group_status = 0;
        }else
        {
            this.group_status = Integer.parseInt(group_status);
        }
    }

    public String getEarn()
    {
        return earn;
    }

    public String getGoodsId()
    {
        return goodsId;
    }

    public String getGoodsName()
    {
        return goodsName;
    }

    public String getGoodsType()
    {
        return goodsType;
    }

    public String getGroupPrice()
    {
        return groupPrice;
    }

    public int getGroup_status()
    {
        return group_status;
    }

    public String getImgUrl()
    {
        return imgUrl;
    }

    public String getIsSelfSell()
    {
        return isSelfSell;
    }

    public String getMarketPrice()
    {
        return marketPrice;
    }

    public String getSinglePrice()
    {
        return singlePrice;
    }

    public void setEarn(String earn)
    {
        this.earn = earn;
    }

    public void setGoodsId(String goodsId)
    {
        this.goodsId = goodsId;
    }

    public void setGoodsName(String goodsName)
    {
        this.goodsName = goodsName;
    }

    public void setGoodsType(String goodsType)
    {
        this.goodsType = goodsType;
    }

    public void setGroupPrice(String groupPrice)
    {
        this.groupPrice = groupPrice;
    }

    /**
     * Sets the number directly, bypassing the string parsing done in the constructor.
     */
    public void setGroup_status(int group_status)
    {
        this.group_status = group_status;
    }

    public void setImgUrl(String imgUrl)
    {
        this.imgUrl = imgUrl;
    }

    public void setIsSelfSell(String isSelfSell)
    {
        this.isSelfSell = isSelfSell;
    }

    public void setMarketPrice(String marketPrice)
    {
        this.marketPrice = marketPrice;
    }

    public void setSinglePrice(String singlePrice)
    {
        this.singlePrice = singlePrice;
    }

    
}
