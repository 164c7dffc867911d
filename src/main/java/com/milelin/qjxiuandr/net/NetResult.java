package com.milelin.qjxiuandr.net;

import java.io.Serializable;

/**
 * Every API answer: code 0 (RespCode.SUCCESS) is success, msg says why not, data is the payload.
 */
public class NetResult<T> implements Serializable {
    private Integer code;
    private String msg;
    private T data;

    public boolean isSuccess() {
        return code != null && code == RespCode.SUCCESS.getCode();
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }
}
