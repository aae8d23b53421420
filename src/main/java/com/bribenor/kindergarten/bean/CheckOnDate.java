package com.bribenor.kindergarten.bean;

/**
 * 签到记录: one row of RWIC_StudentPic's Pic_list {stuid, time, person, picUrl, sign}.
 */
public class CheckOnDate {

    /**
     * 学生id (stuid)
     */
    private String stuid;

    /**
     * 签到时间 (time), yyyy-MM-dd HH:mm:ss
     */
    private String checkTime;

    /**
     * 签到人 (person)
     */
    private String checkPerson;

    /**
     * 签到照片 (picUrl)
     */
    private String picUrl;

    /**
     * "0"/"1": a row without a picture (sign)
     */
    private String sign;

    public void setStuid(String stuid) {
        this.stuid = stuid;
    }

    public String getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(String checkTime) {
        this.checkTime = checkTime;
    }

    public String getCheckPerson() {
        return checkPerson;
    }

    public void setCheckPerson(String checkPerson) {
        this.checkPerson = checkPerson;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
