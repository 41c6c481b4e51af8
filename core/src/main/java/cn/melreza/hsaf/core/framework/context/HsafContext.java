/*
 * Plain mutable holder for the current user and string-keyed properties; HsafContextHolder hands
 * each thread its own instance, and the examples store a LogContext under "_logContext" for the
 * trace module to read.
 */
package cn.melreza.hsaf.core.framework.context;

import cn.melreza.hsaf.core.framework.util.CurrentUser;

import java.util.HashMap;
import java.util.Map;

/**
 * The per-thread HSAF context: the current user and named properties.
 */
public class HsafContext {

    private CurrentUser currentUser;

    /**
     * Putting a key again replaces its value, and an absent key reads as null, the same as a key
     * stored with null.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();

    public CurrentUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(CurrentUser currentUser) {
        this.currentUser = currentUser;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
