/*
 * Sugar ORM record for the logged-in user: id, name, a type code and three more text fields, each
 * behind a plain getter and setter with no validation.
 */
package com.company.project.model.jimimodel;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

/**
 * 当前登录用户。userType: "0" 安装人员, "1" 组织用户, "2" 末端用户。userId 唯一，更新时按它匹配。
 */
public class JiMiUser extends SugarRecord {

    /**
     * UNIQUE column, so the table holds at most one row per non-null userId.
     */
    @Unique
    private String userId;
    private String userName;
    /**
     * This is a String code, so compare it with equals, not ==. Nothing here rejects values
     * outside the listed codes.
     */
    private String userType;
    private String lawExecutor;
    private String registerFlag;
    private String characters;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getLawExecutor() {
        return lawExecutor;
    }

    public void setLawExecutor(String lawExecutor) {
        this.lawExecutor = lawExecutor;
    }

    public String getRegisterFlag() {
        return registerFlag;
    }

    public void setRegisterFlag(String registerFlag) {
        this.registerFlag = registerFlag;
    }

    public String getCharacters() {
        return characters;
    }

    public void setCharacters(String characters) {
        this.characters = characters;
    }
}
