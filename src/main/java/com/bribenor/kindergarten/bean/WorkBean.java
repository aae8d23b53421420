package com.bribenor.kindergarten.bean;

/**
 * 作业信息: one row of homework_query's homework_list {username, time, text, id}.
 */
public class WorkBean {

    /**
     * 发布作业的老师
     */
    private String username;

    /**
     * 作业内容
     */
    private String text;

    /**
     * 发布时间
     */
    private String time;

    /**
     * 作业id
     */
    private String id;

    /**
     * The order is username, text, time, id (not the order of the JSON keys).
     */
    public WorkBean(String username, String text, String time, String id) {
        this.username = username;
        this.text = text;
        this.time = time;
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }

    public String getId() {
        return id;
    }
}
