/*
 * Mutable holder for share text and URLs. Its fields start as empty strings, so an unset field
 * reads as "" rather than null, but a setter given null still stores null.
 */
package com.valtavex.user.model;

/**
 * 分享内容：标题、描述、链接、图片
 */
public class ShareModel {
    private String title = "";
    private String desc = "";
    private String linkUrl = "";
    private String imgUrl = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
