/*
 * Public fields keep amounts and status as strings, unparsed here.
 */
package com.milelin.qjxiuandr.beans;

public class UserOrderResp {
    public String skuId;
    public String skuName;
    public String amount;
    public String orderId;
    public String status;
    public String paidAmount;
}
