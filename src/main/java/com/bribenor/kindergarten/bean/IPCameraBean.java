/*
 * Serializable holder for an IP camera's alias, id and password. It can be built empty and filled
 * through setters, or built with all three values at once.
 */
package com.bribenor.kindergarten.bean;

import java.io.Serializable;

/**
 * 摄像头的信息实体类
 */

public class IPCameraBean implements Serializable   {

    /**
     * 别名
     */
    private String  designation ;

    /**
     * 摄像头ID
     */
    private String cameraId ;

    /**
     * 摄像头密码
     */
    private String cameraPassword ;

    /**
     * Leaves all three fields null until the setters are called.
     */
    public IPCameraBean() {}


    public IPCameraBean(String designation, String cameraId, String cameraPassword) {
        this.designation = designation;
        this.cameraId = cameraId;
        this.cameraPassword = cameraPassword;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public String getCameraPassword() {
        return cameraPassword;
    }

    public void setCameraPassword(String cameraPassword) {
        this.cameraPassword = cameraPassword;
    }

    /**
     * Prints each field in single quotes; a null field prints as null without quotes.
     */
    @Override
    public String toString() {
        return "IPCameraBean{" +
                "designation='" + designation + '\'' +
                ", cameraId='" + cameraId + '\'' +
                ", cameraPassword='" + cameraPassword + '\'' +
                '}';
    }
}
