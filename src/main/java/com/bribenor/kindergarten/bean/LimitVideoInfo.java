package com.bribenor.kindergarten.bean;

import java.io.Serializable;

/**
 * 限时观看的摄像头: one row of yun_getcmaera's type
 * {ID, name, ip, user, amstarttime, amendtime, pmstarttime, pmendtime, stateto}.
 * Passed between screens in a Bundle under "limitVideoInfo".
 */
public class LimitVideoInfo implements Serializable {

    /**
     * 摄像头ID
     */
    private String ID;

    /**
     * 摄像头名称
     */
    private String name;

    private String ip;
    private String user;

    /**
     * 上午/下午可观看时段, "HH:MM"
     */
    private String amstarttime;
    private String amendtime;
    private String pmstarttime;
    private String pmendtime;

    /**
     * "0" = 已关闭
     */
    private String stateto;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAmstarttime() {
        return amstarttime;
    }

    public void setAmstarttime(String amstarttime) {
        this.amstarttime = amstarttime;
    }

    public String getAmendtime() {
        return amendtime;
    }

    public void setAmendtime(String amendtime) {
        this.amendtime = amendtime;
    }

    public String getPmstarttime() {
        return pmstarttime;
    }

    public void setPmstarttime(String pmstarttime) {
        this.pmstarttime = pmstarttime;
    }

    public String getPmendtime() {
        return pmendtime;
    }

    public void setPmendtime(String pmendtime) {
        this.pmendtime = pmendtime;
    }

    public String getStateto() {
        return stateto;
    }

    public void setStateto(String stateto) {
        this.stateto = stateto;
    }

    /**
     * The same camera (same ID) counts once when the list is de-duplicated through a HashSet.
     */
    @Override
    public boolean equals(Object o) {
        return ID.equals(((LimitVideoInfo) o).ID);
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }
}
