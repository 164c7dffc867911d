package com.milelin.qjxiuandr.beans;

import java.io.Serializable;

/**
 * A pano content on the server, as the upload and contentById answers carry it. url is a mobile
 * host path; sharePage, when set, is a page to open instead of the plain share text.
 */
public class UserPanoContent implements Serializable {
    private Integer id;
    private String url;
    private String title;
    private String sharePage;

    public Integer getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSharePage() {
        return sharePage;
    }
}
