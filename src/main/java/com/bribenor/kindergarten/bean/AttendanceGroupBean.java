package com.bribenor.kindergarten.bean;

import java.util.List;

/**
 * 考勤分组: one key of check_RecordQuery's leave / AMcheck / PMcheck object with the children
 * named in its array.
 */
public class AttendanceGroupBean {

    /**
     * 分组名
     */
    private String groupName;

    private List<ChildBean> childList;

    public AttendanceGroupBean(String groupName, List<ChildBean> childList) {
        this.groupName = groupName;
        this.childList = childList;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<ChildBean> getChildList() {
        return childList;
    }
}
