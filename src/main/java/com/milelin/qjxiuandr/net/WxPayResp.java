package com.milelin.qjxiuandr.net;

import java.io.Serializable;

/**
 * Serializable holder with public fields for WeChat payment values and an order id.
 */
public class WxPayResp implements Serializable {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageVal;
    public String sign;
    public String orderId;
}
