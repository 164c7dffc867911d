/*
 * Boxed Booleans here can be null, not only true or false.
 */
package com.milelin.qjxiuandr.beans;

import java.io.Serializable;

public class UserVipInfo implements Serializable {
    public String exp_time;
    public Boolean isVip;
    public Boolean neverExp;
}
