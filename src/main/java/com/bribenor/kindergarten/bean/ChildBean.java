package com.bribenor.kindergarten.bean;

/**
 * 考勤分组里的一个孩子 (one name of a check_RecordQuery group array).
 */
public class ChildBean {

    /**
     * 孩子姓名
     */
    private String name;

    public ChildBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
