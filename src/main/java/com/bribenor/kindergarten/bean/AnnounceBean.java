/*
 * Holds one announcement row exactly as given to the constructor. There are no setters. Only
 * title, date and url can be read back.
 */
package com.bribenor.kindergarten.bean;

/**
 * 校园公告: one row of user_notice's announce_list {status, timestamp, url, id, title, date}.
 */
public class AnnounceBean {

    /**
     * Stored from the server row but exposed by no getter here, so no caller in this class can
     * read them.
     */
    private String timestamp;
    private String id;

    /**
     * 公告标题
     */
    private String title;

    /**
     * 发布日期
     */
    private String date;

    /**
     * 公告详情页地址
     */
    private String url;

    /**
     * "1" = published
     */
    private String status;

    public AnnounceBean(String timestamp, String id, String title, String date, String url, String status) {
        this.timestamp = timestamp;
        this.id = id;
        this.title = title;
        this.date = date;
        this.url = url;
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getUrl() {
        return url;
    }
}
