/*
 * Holds the content and template metadata that the video beans read from a folder's info.json and
 * that getUploadParamMap turns into request parameters. Every field is boxed, so each may be null.
 */
package com.milelin.qjxiuandr.beans;

import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LocalVideoInfo implements Serializable {
    private Long contentId;
    private Long contentUserId;
    private String contentName;
    private String contentType;
    private Long genTplId;
    private String genTplName;

    public Long getContentId() {
        return contentId;
    }

    public void setContentId(Long contentId) {
        this.contentId = contentId;
    }

    public Long getContentUserId() {
        return contentUserId;
    }

    public void setContentUserId(Long contentUserId) {
        this.contentUserId = contentUserId;
    }

    public String getContentName() {
        return contentName;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Long getGenTplId() {
        return genTplId;
    }

    public void setGenTplId(Long genTplId) {
        this.genTplId = genTplId;
    }

    public String getGenTplName() {
        return genTplName;
    }

    public void setGenTplName(String genTplName) {
        this.genTplName = genTplName;
    }

    /**
     * Adds cname and tname only when they are non-empty, while cid and tid are always present. A
     * null id becomes the text "null" through String.valueOf, and contentUserId and contentType
     * are never included. Example: name "Hall", id 42 and no template give cname=Hall, cid=42,
     * tid=null.
     */
    public Map<String, String> getUploadParamMap() {
        Map<String, String> param = new HashMap<>();
        if (!Strings.isNullOrEmpty(getContentName())) {
            param.put("cname", getContentName());
        }
        param.put("cid", String.valueOf(getContentId()));
        param.put("tid", String.valueOf(getGenTplId()));
        if (!Strings.isNullOrEmpty(getGenTplName())) {
            param.put("tname", String.valueOf(getGenTplName()));
        }
        return param;
    }
}
