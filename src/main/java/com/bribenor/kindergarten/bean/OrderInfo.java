/*
 * Holds one order as eight String fields, each filled through its setter and read through its
 * getter. Nothing is parsed, converted or checked here, so the amount and both times stay exactly
 * the text they were set to. A field that was never set reads as null.
 */
package com.bribenor.kindergarten.bean;

/**
 * 订单: one row of alipay_getOrderlog's list.finish / list.unfinished
 * {orderid, subject, money, orderstate, paytype, starttime, endtime, partner}.
 */
public class OrderInfo {

    /**
     * 订单编号
     */
    private String orderid;

    /**
     * 订单说明
     */
    private String subject;

    /**
     * 金额
     */
    private String money;

    /**
     * "1" = 已付款
     */
    private String orderstate;

    /**
     * "1" = 支付宝
     */
    private String paytype;

    /**
     * The order's start and end times are kept as plain text. This class checks neither their
     * format nor their order.
     */
    private String starttime;
    private String endtime;
    private String partner;

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Because money is a String, the caller must parse it before adding or comparing amounts.
     */
    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getOrderstate() {
        return orderstate;
    }

    public void setOrderstate(String orderstate) {
        this.orderstate = orderstate;
    }

    public String getPaytype() {
        return paytype;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }
}
