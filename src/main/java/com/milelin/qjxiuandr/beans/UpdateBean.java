/*
 * Public-field serializable holder for update text, a weburl and the isforce flag.
 */
package com.milelin.qjxiuandr.beans;

import java.io.Serializable;

public class UpdateBean implements Serializable {
    public String content;
    public String title;
    public boolean isforce;
    public String weburl;
}
