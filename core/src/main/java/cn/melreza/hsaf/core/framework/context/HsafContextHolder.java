package cn.melreza.hsaf.core.framework.context;

/**
 * Holds the HSAF context of the current thread.
 */
public class HsafContextHolder {

    /**
     * Each thread gets its own context on its first get. This class never removes it, so a reused
     * thread still sees values that earlier work left.
     */
    private static final ThreadLocal<HsafContext> CONTEXT = new ThreadLocal<HsafContext>() {
        @Override
        protected HsafContext initialValue() {
            return new HsafContext();
        }
    };

    /**
     * The current thread's context, created on first use, never null.
     */
    public static HsafContext getContext() {
        return CONTEXT.get();
    }
}
