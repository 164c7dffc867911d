/*
 * Lists four user grades, each with a numeric level, a short key string and a display label;
 * levels rise in steps of ten from normal to diamond.
 */
package com.milelin.qjxiuandr.enums;

public enum UserLevelEnum {
    GRADE_NORMAL(10,"normal","普通用户"),
    GRADE_SILVER(20,"silver","白银VIP"),
    GRADE_GOLD(30,"gold", "黄金VIP"),
    GRADE_DIAMOND(40, "diamond", "钻石VIP");

    private int level;
    private String levelStr;
    private String levelDesc;

    UserLevelEnum(int level, String str, String desc){
        this.level = level;
        this.levelStr = str;
        this.levelDesc = desc;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Enum constants are single shared instances, so these setters change the value every user of
     * that constant sees for the rest of the process.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public String getLevelStr() {
        return levelStr;
    }

    public void setLevelStr(String levelStr) {
        this.levelStr = levelStr;
    }

    public String getLevelDesc() {
        return levelDesc;
    }

    public void setLevelDesc(String levelDesc) {
        this.levelDesc = levelDesc;
    }
}
