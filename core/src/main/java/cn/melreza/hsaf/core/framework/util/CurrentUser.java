/*
 * A serialisable id-and-name record; CSBApiCallerTest reads one back from the Base64 text in the
 * EagleEye-UserData header, so its fields must stay serialisable.
 */
package cn.melreza.hsaf.core.framework.util;

import java.io.Serializable;

/**
 * The user on whose behalf the current thread works.
 */
public class CurrentUser implements Serializable {

    private static final long serialVersionUID = 1L;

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
