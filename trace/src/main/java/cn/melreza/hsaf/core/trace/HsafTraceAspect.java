/*
 * Around advice that counts completed service calls per area, biz code, app sign, endpoint code
 * and target class and method, after the target has already returned. A call that throws
 * propagates before counting, and any error while counting is logged and swallowed, so the
 * target's result is still returned.
 */
package cn.melreza.hsaf.core.trace;

import cn.melreza.hsaf.core.framework.context.HsafContextHolder;
import cn.melreza.hsaf.core.log.LogContext;

import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Hsaf 监控切面
 */
public class HsafTraceAspect {
    private final static Logger logger = LoggerFactory.getLogger(HsafTraceAspect.class);

    private final static String LOG_CONTEXT_KEY = "_logContext";
    private String epCode;

    /**
     * Defaults to true when hsaf.trace.sampling is unset, and false turns the advice into a plain
     * pass-through.
     */
    @Value("${hsaf.trace.sampling:true}")
    private boolean if_sampling;

    @Autowired
    HsafRpcCounter rpcCounter;

    public Object doServiceAround(ProceedingJoinPoint joinPoint) throws Throwable {
        // 类似异常切面，先执行目标方法(目的为了不影响目标方法)，再隐式执行监控信息处理
        Object object = joinPoint.proceed();
        if (!if_sampling) return object;
        try {
            // Calls made without a log context in the current HsafContext are not counted.
            LogContext logContext = (LogContext) HsafContextHolder.getContext().getProperty(LOG_CONTEXT_KEY);
            if (logContext == null)
                return object;
            String method_name = joinPoint.getSignature().getName();
            String class_name  = joinPoint.getTarget().getClass().getName();
            // The area code must parse as an integer, and a non-numeric value throws
            // NumberFormatException, which the catch below logs, leaving the call uncounted.
            // epCode is whatever setEpCode assigned, and a null one appears as "null" in the key.
            String serviceName = class_name + "." + method_name;
            //记录调用参数
            rpcCounter.increase(Integer.parseInt(logContext.getAreaCode()),logContext.getBizCode(),logContext.getAppSign(),epCode,serviceName);
        } catch (Exception e) {
            /**
             * 监控的异常不应该影响原有接口正常的返回接口，以免造成生产问题
             */
            logger.error("HsafTraceAspect.doServiceAround.exception", e);
        }
        return object;
    }

    public String getEpCode() {
        return epCode;
    }

    public void setEpCode(String epCode) {
        this.epCode = epCode;
    }
}
