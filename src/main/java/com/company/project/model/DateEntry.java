/*
 * Mutable form of one device install or replacement record, made only of String fields, each with
 * an unchecked getter and setter. DateEntryUtils turns it into Gson JSON to save a single draft or
 * an element of the saved list, and reads it back the same way. Gson uses these field names as the
 * JSON keys. Renaming any field, including the ones spelled orignal, makes that value come back
 * null from JSON already stored on the device. A field that is missing from older JSON is likewise
 * left null.
 */
package com.company.project.model;

/**
 * 设备安装/更换表单的一条记录（由 DateEntryUtils 保存）。
 */
public class DateEntry {

    private String shipId;
    private String typeId;
    private String shipTypeName;
    /**
     * The image fields are bare strings, and the class does not check whether they hold paths,
     * URLs or names.
     */
    private String installImg;
    private String shipownerImg;
    private String andImg;
    private String signatureImg;
    private String allImg;
    private String allName;
    private String imeiId;
    /**
     * Kept separate from imeiId so a record can carry both values; nothing here compares or links
     * the two.
     */
    private String orignalImeiId;
    private String account;
    private String cardId;
    private String mobile;
    private String contact;
    private String contactMobile;
    /**
     * Free text rather than a Date, so Gson stores it exactly as given and no format is enforced.
     */
    private String orignalDate;

    public String getShipId() {
        return shipId;
    }

    public void setShipId(String shipId) {
        this.shipId = shipId;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getShipTypeName() {
        return shipTypeName;
    }

    public void setShipTypeName(String shipTypeName) {
        this.shipTypeName = shipTypeName;
    }

    public String getInstallImg() {
        return installImg;
    }

    public void setInstallImg(String installImg) {
        this.installImg = installImg;
    }

    public String getShipownerImg() {
        return shipownerImg;
    }

    public void setShipownerImg(String shipownerImg) {
        this.shipownerImg = shipownerImg;
    }

    public String getAndImg() {
        return andImg;
    }

    public void setAndImg(String andImg) {
        this.andImg = andImg;
    }

    public String getSignatureImg() {
        return signatureImg;
    }

    public void setSignatureImg(String signatureImg) {
        this.signatureImg = signatureImg;
    }

    public String getAllImg() {
        return allImg;
    }

    public void setAllImg(String allImg) {
        this.allImg = allImg;
    }

    public String getAllName() {
        return allName;
    }

    public void setAllName(String allName) {
        this.allName = allName;
    }

    public String getImeiId() {
        return imeiId;
    }

    public void setImeiId(String imeiId) {
        this.imeiId = imeiId;
    }

    public String getOrignalImeiId() {
        return orignalImeiId;
    }

    public void setOrignalImeiId(String orignalImeiId) {
        this.orignalImeiId = orignalImeiId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getContactMobile() {
        return contactMobile;
    }

    public void setContactMobile(String contactMobile) {
        this.contactMobile = contactMobile;
    }

    public String getOrignalDate() {
        return orignalDate;
    }

    public void setOrignalDate(String orignalDate) {
        this.orignalDate = orignalDate;
    }
}
