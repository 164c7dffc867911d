/*
 * Result codes from the server, each with a default Chinese message; 0 means success. The setters
 * change the single shared constant, so every user in the process sees the change.
 */
package com.milelin.qjxiuandr.net;

public enum RespCode {
    SUCCESS(0, "请求成功"),
    UNKNOW_ERROR(1000, "未知错误"),
    PARAM_ERROR(1120, "参数错误"),
    NEED_LOGIN(1420, "请登录"),
    AUTH_FAIL(1430, "鉴权失败"),
    NO_PERMISSION(1440, "无权访问"),
    OPERATE_ILLEGAL(1530, "非法操作"),
    DATA_NOT_EXIST(1540, "数据不存在"),
    USER_GRADE_TOO_LOW(1550, "用户等级太低"),
    FILE_SIZE_NOT_FIT(1560, "文件尺寸不符合要求"),
    ;
    private   int code;
    private   String msg;

    private RespCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
