/*
 * Holds one course-menu row exactly as passed to the constructor, with no setters. Location, grade
 * and publish time have getters.
 */
package com.bribenor.kindergarten.bean;

/**
 * 课程食谱: one row of user_courses's curriculum_food_list {location, grade, timestamp, publish_time}.
 */
public class CurriculumFoodBean {

    /**
     * 详情页地址
     */
    private String location;

    /**
     * 班级
     */
    private String grade;

    /**
     * Kept from the server row but exposed by no getter, so only the other three values can be
     * read.
     */
    private String timestamp;

    /**
     * 发布时间
     */
    private String publish_time;

    public CurriculumFoodBean(String location, String grade, String timestamp, String publish_time) {
        this.location = location;
        this.grade = grade;
        this.timestamp = timestamp;
        this.publish_time = publish_time;
    }

    public String getLocation() {
        return location;
    }

    public String getGrade() {
        return grade;
    }

    public String getPublish_time() {
        return publish_time;
    }
}
