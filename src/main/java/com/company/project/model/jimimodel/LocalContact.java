/*
 * Sugar ORM record for a contact kept on the device: name, mobile number, a second number and a
 * letter, all stored as given with no format checks.
 */
package com.company.project.model.jimimodel;

import com.orm.SugarRecord;

/**
 * 本地保存的联系人
 */
public class LocalContact extends SugarRecord {

    private String name;
    private String mobile;
    private String beiDouHao;
    /**
     * Set by the caller; nothing here derives it from name, so the two can disagree.
     */
    private String letter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getBeiDouHao() {
        return beiDouHao;
    }

    public void setBeiDouHao(String beiDouHao) {
        this.beiDouHao = beiDouHao;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }
}
