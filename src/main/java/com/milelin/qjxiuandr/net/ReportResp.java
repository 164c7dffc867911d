/*
 * Response object for a report request, holding only a private report id.
 */
package com.milelin.qjxiuandr.net;

/***
 * 反馈的接口返回对象
 */
public class ReportResp {
    private Integer reportId;
}
