/*
 * Keeps one process-wide record of the signed-in user, stored as JiMiUser rows through SugarRecord
 * and cached in memory after the first read. getCurrentUser loads the first stored row lazily, and
 * the role checks read that cached user. signOut wipes the table, the cache and the manual id and
 * name overrides together. The alias hooks called on save, load and sign-out have empty bodies.
 */
package com.company.project.global;

import android.text.TextUtils;

import com.company.project.model.User;
import com.company.project.model.jimimodel.JiMiUser;
import com.orm.SugarRecord;

public class JiMiUserManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static JiMiUserManager mInstance;

    private JiMiUser currentUser;
    private String currentUseUserId;
    private String currentUseUserName;


    private JiMiUserManager() {

    }


    public static JiMiUserManager getInstance() {

        if (mInstance == null) {

            synchronized (JiMiUserManager.class) {
                if (mInstance == null) {
                    mInstance = new JiMiUserManager();
                }
            }

        }

        return mInstance;

    }


    /**
     * 添加为当前用户
     *
     * @param user
     * @return 成功就返回ID, 失败就返回-1
     */
    public long setCurrentUser(JiMiUser user) {

        // Saving leaves the cached currentUser alone, so getCurrentUser keeps returning the old
        // object unless the cache was cleared first, for example by setCurrentUserNull.
        long id = SugarRecord.save(user);

        if (user != null) {
            setJGAlias(user.getUserId());
        }

        return id;


    }

    /**
     * 删除当前用户
     *
     * @param user (id 必须不为空)
     */
    public boolean removeCurrentUser(JiMiUser user) {

        return SugarRecord.delete(user);

    }

    public boolean removeUsers() {
        int i = SugarRecord.deleteAll(JiMiUser.class);
        // deleteAll returns a row count, so a table that was already empty (count 0) still reports
        // true.
        return i >= 0;
    }

    public boolean updateUser(JiMiUser jiMiUser) {
        return SugarRecord.update(jiMiUser) > 0;
    }

    /**
     * 删除当前用户
     *
     * @param userId 数据库 ID（setCurrentUser 的返回值）
     */
    public boolean removeCurrentUser(long userId) {

        // True only when a row with that ID existed; an unknown ID deletes nothing and returns
        // false.
        return SugarRecord.deleteAll(JiMiUser.class, "ID = ?", String.valueOf(userId)) > 0;

    }


    /**
     * 更新当前账户
     *
     * @param user
     */
    public long updateUser(User user) {
        return SugarRecord.update(user);
    }

    /**
     * 获取当前用户
     */
    public JiMiUser getCurrentUser() {

        if (null == currentUser) {
            // Only the first stored row is read, and only while the cache is empty; later calls
            // skip the database.
            currentUser = SugarRecord.first(JiMiUser.class);

            if (currentUser != null) {
                setJGAlias(currentUser.getUserId());
            }
        }

        return currentUser;

    }

    /**
     * 手动置空当前User
     */
    public void setCurrentUserNull() {

        if (currentUser != null) {
            currentUser = null;
        }

    }

    public static JiMiUserManager getmInstance() {
        // Returns the field as it is, without creating an instance, so this is null until
        // getInstance or setmInstance has run.
        return mInstance;
    }

    public static void setmInstance(JiMiUserManager mInstance) {
        JiMiUserManager.mInstance = mInstance;
    }

    public String getCurrentUseUserId() {

        // A value set through setCurrentUseUserId wins; otherwise the cached user is read without
        // a database load, and an empty string comes back when nothing is cached.
        if (currentUseUserId == null)

            return currentUser != null ? currentUser.getUserId() : "";

        else

            return currentUseUserId;

    }

    public void setCurrentUseUserId(String currentUseUserId) {
        this.currentUseUserId = currentUseUserId;
    }

    public String getCurrentUseUserName() {

        if (currentUseUserName == null)
            return currentUser != null ? currentUser.getUserName() : "";
        else
            return currentUseUserName;

    }

    public void setCurrentUseUserName(String currentUseUserName) {
        this.currentUseUserName = currentUseUserName;
    }

    /**
     * 退出登录
     */
    public void signOut() {
        // Rows are deleted before the cache is cleared; any rows left behind would let the next
        // getCurrentUser reload them.
        SugarRecord.deleteAll(JiMiUser.class);
        currentUser = null;
        currentUseUserId = null;
        currentUseUserName = null;

        deleteJGAlias();

    }

    /**
     * 是否为末端用户
     */
    public boolean isEndUser() {
        if (getCurrentUser() == null) return false;
        return TextUtils.equals(getCurrentUser().getUserType(), "2");
    }

    /**
     * 是否为组织用户
     */
    public boolean isOrganizationUser() {
        if (getCurrentUser() == null) return false;
        return TextUtils.equals(getCurrentUser().getUserType(), "1");
    }


    /**
     * 是否为执法用户
     */
    public boolean isLawEnforcementUser() {
        // Needs both userType "1" and lawExecutor "1"; TextUtils.equals treats a null field as
        // unequal to either string.
        return isOrganizationUser() && (getCurrentUser() != null && TextUtils.equals(getCurrentUser().getLawExecutor(), "1"));
    }


    public void setJGAlias(String userId) {
        // 不设置极光别名
    }

    public String getRegistrationID() {
        return "0";
    }

    public void deleteJGAlias() {

        // 不删除极光别名

    }


}
