/*
 * Sugar ORM account record. The Unique annotation gives userId a UNIQUE constraint in the
 * generated table, so no two rows share a non-null userId.
 */
package com.company.project.model;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

/**
 * 账户，更新时按 userId 匹配。
 */
public class User extends SugarRecord {

    @Unique
    private String userId;
    private String userName;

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
}
