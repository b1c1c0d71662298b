/*
 * Sugar ORM record for one row of the conversation list: a display name, a time, an unread count,
 * the phone number and the message text. Each field has a plain getter and setter with no checks,
 * and the library stores the fields as columns of a SQLite table.
 */
package com.company.project.model;

import com.orm.SugarRecord;
import java.util.Date;

/**
 * 会话列表中每个号码的最新一条短信。
 */
public class BestNewMessage extends SugarRecord {

    private String surname;
    private Date datetime;
    /**
     * A plain int with no bound enforced here; callers decide how it grows and resets.
     */
    private int noReadCount;
    private String phoneNum;
    private String content;

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public int getNoReadCount() {
        return noReadCount;
    }

    public void setNoReadCount(int noReadCount) {
        this.noReadCount = noReadCount;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
