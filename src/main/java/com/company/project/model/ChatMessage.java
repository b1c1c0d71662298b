/*
 * Holds one chat message: text, sender and receiver names, a time and a flag. It has setters only,
 * so its private fields can be read only inside the class or through reflection.
 */
package com.company.project.model;

import java.util.Date;

/**
 * 聊天消息
 */
public class ChatMessage {

    private String content;
    private String sendPersonName;
    private String receivePersonName;
    private Date datetime;
    /**
     * Set by the caller; nothing here derives it from the sender or receiver names.
     */
    private boolean me;

    public void setContent(String content) {
        this.content = content;
    }

    public void setSendPersonName(String sendPersonName) {
        this.sendPersonName = sendPersonName;
    }

    public void setReceivePersonName(String receivePersonName) {
        this.receivePersonName = receivePersonName;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public void setMe(boolean me) {
        this.me = me;
    }
}
