/*
 * Sugar ORM record for one text message: content, the other party's number, direction, a message
 * id, time and send state, each behind an unchecked getter and setter.
 */
package com.company.project.model;

import com.orm.SugarRecord;

/**
 * 北斗短信。messageType: 1 发出, 2 收到；datetime 为 "yyyy-MM-dd HH:mm:ss"；state "1" 表示已发出。
 */
public class SmsMessage extends SugarRecord {

    private String content;
    private String phoneNum;
    private int messageType;
    /**
     * This is a separate value from the id column that SugarRecord manages itself, and the two are
     * not tied together here.
     */
    private int smsMessageId;
    /**
     * Stored as text in the fixed-width, zero-padded pattern, so sorting the column as strings
     * gives time order only while every value keeps that exact pattern.
     */
    private String datetime;
    private String state;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getSmsMessageId() {
        return smsMessageId;
    }

    public void setSmsMessageId(int smsMessageId) {
        this.smsMessageId = smsMessageId;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
