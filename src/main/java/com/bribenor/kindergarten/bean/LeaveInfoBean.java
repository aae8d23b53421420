/*
 * Serializable leave request record whose fields are all stored as strings, the id and version
 * stamp included. It is built empty, from all ten values in order, or from a
 * GetEntrustLeaveListCommand.EntrustLeaveInfo row, and toString turns it into labelled lines of
 * text.
 */
package com.bribenor.kindergarten.bean;

import com.bribenor.kindergarten.command.GetEntrustLeaveListCommand;

import java.io.Serializable;

public class LeaveInfoBean implements Serializable{

    /**
     * 请假id
     */
    private String id;
    /**
     * 请假时间范围
     */
    private String date_range;
    private String confirm_time;

    /**
     * 请假申请时间
     */
    private String request_time;

    /**
     * 年级
     */
    private String grade;

    /**
     * 学生名
     */
    private String student;

    /**
     * 状态
     */
    private String status;
    private String type;

    /**
     * 请假信息
     */
    private String text;

    /**
     * 版本时间戳
     */
    private String version_stamp;

    /**
     * Leaves every field null until the setters are called.
     */
    public LeaveInfoBean() {
    }

    /**
     * Argument order matches the field order; the other constructor depends on this order.
     */
    public LeaveInfoBean(String id, String date_range, String confirm_time, String request_time, String grade, String student, String status, String type, String text, String version_stamp) {
        this.id = id;
        this.date_range = date_range;
        this.confirm_time = confirm_time;
        this.request_time = request_time;
        this.grade = grade;
        this.student = student;
        this.status = status;
        this.type = type;
        this.text = text;
        this.version_stamp = version_stamp;
    }

    /**
     * A row of the stored entrust/leave list. The stored rows carry no grade.
     */
    public LeaveInfoBean(GetEntrustLeaveListCommand.EntrustLeaveInfo info) {
        // String.valueOf turns uid and versionStamp into text, e.g. a uid of 42 becomes "42", and
        // the row's content is stored as the text field.
        this(String.valueOf(info.uid), info.dateRange, info.confirmTime, info.requestTime, null,
                info.student, info.status, info.type, info.content, String.valueOf(info.versionStamp));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate_range() {
        return date_range;
    }

    public void setDate_range(String date_range) {
        this.date_range = date_range;
    }

    public String getConfirm_time() {
        return confirm_time;
    }

    public void setConfirm_time(String confirm_time) {
        this.confirm_time = confirm_time;
    }

    public String getRequest_time() {
        return request_time;
    }

    public void setRequest_time(String request_time) {
        this.request_time = request_time;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getStudent() {
        return student;
    }

    public void setStudent(String student) {
        this.student = student;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getVersion_stamp() {
        return version_stamp;
    }

    public void setVersion_stamp(String version_stamp) {
        this.version_stamp = version_stamp;
    }


    @Override
    public String toString() {
        // Puts one labelled field on each line in its own order, not the field order; confirm_time
        // and request_time are left out, and a null field prints as "null".
        return "编号："+ id + '\n' +
                "日期范围："+ date_range + '\n'  +
                "年纪：" + grade + '\n'  +
                "时间戳：" + version_stamp + '\n'  +
                "学生姓名："+student + '\n'  +
                "内容："+text +'\n'  +
                "类型："+type +'\n'  +
                "状态："+status
                ;
    }
}
