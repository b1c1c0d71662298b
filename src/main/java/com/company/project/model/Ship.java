/*
 * Read-only ship record: it has getters but no setters and no constructor that takes values. Its
 * fields are therefore filled only by reflection, such as a JSON deserializer.
 * EditCollectionPopupWindow and SearchListWindow label a ship by its number plus its owner.
 */
package com.company.project.model;

import java.util.Map;

/**
 * 船舶信息（服务器返回）。appendix：IMGn_文件名 -> 图片地址。
 */
public class Ship {

    private String shipNo;
    private String shipName;
    private String deviceId;
    private String shipOwner;
    private String phoneNo;
    private String identityCardNo;
    private String contacts;
    private String contactsPhoneNo;
    private String typeId;
    private String regDate;
    /**
     * Nothing here initialises it, so it stays null unless the source data fills it; check for
     * null before iterating.
     */
    private Map<String, String> appendix;

    public String getShipNo() {
        return shipNo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getShipOwner() {
        return shipOwner;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public String getIdentityCardNo() {
        return identityCardNo;
    }

    public String getContacts() {
        return contacts;
    }

    public String getContactsPhoneNo() {
        return contactsPhoneNo;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getRegDate() {
        return regDate;
    }

    public Map<String, String> getAppendix() {
        return appendix;
    }
}
