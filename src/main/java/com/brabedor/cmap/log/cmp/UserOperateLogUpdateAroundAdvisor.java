/*
 * Around-advice for update calls that logs the stored record as it was before the change, next to
 * the updated entity. It finds the declaring class's Spring bean by its uncapitalized name,
 * retrying with "Impl" removed. It then asks the bean's getEntityByObject(Object) for the stored
 * version of the first argument, proceeds, writes MDC keys and one info entry, and clears the MDC.
 * If the update throws, the exception propagates and no entry is written.
 */
package com.brabedor.cmap.log.cmp;

import com.brabedor.cmap.log.common.User;
import com.brabedor.cmap.log.common.WebCommon;

import java.lang.reflect.Method;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 *    
 * @Description: 实现MethodInterceptor拦截所有可能的更新方法,记录更新的其操作相关的日志
 */

public class UserOperateLogUpdateAroundAdvisor implements MethodInterceptor {

    private Log log;
    private String logName;
    @Autowired
    private HttpSession session;
    @Autowired
    private HttpServletRequest request;

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {

        User user = (User) session.getAttribute("user");
        String userGuid = "0";
        try {
            userGuid = user.getUserGuid();
        } catch (Exception e) {
        }

        String message = "修改记录";
        String moduleCode = invocation.getMethod().getDeclaringClass().getSimpleName();
        // The first argument is taken as the entity being updated, so a call with no arguments
        // fails here before the target runs.
        Object entity = invocation.getArguments()[0];
        String methodName = invocation.getMethod().getName();

        WebApplicationContext wct = WebApplicationContextUtils
                .getWebApplicationContext(session.getServletContext());

        //		Bean名为类名首字母小写
        String service = WebCommon.uncapitalize(moduleCode);
        Object obj;
        try {
            obj = wct.getBean(service);
        } catch (NoSuchBeanDefinitionException e) {
            //		Bean名为去掉Impl后的类名首字母小写
            service = moduleCode.replace("Impl", "");
            service = WebCommon.uncapitalize(service);
            try {
                obj = wct.getBean(service);
            } catch (Exception e1) {
                obj = null;
            }
        }

        Object result;
        StringBuilder sb = new StringBuilder();
        sb.append(message);
        // Set only once the prior state was read, so the after-part appears only with a
        // before-part. A missing bean, a missing method or a null result leaves just "修改记录".
        boolean loggedBefore = false;
        try {
            Method method = obj.getClass().getMethod("getEntityByObject", Object.class);
            String re = method.invoke(obj, entity).toString();
            sb.append(",修改之前的信息:").append(re);
            loggedBefore = true;
        } catch (Exception e) {
        }
        result = invocation.proceed();
        if (loggedBefore) {
            // This runs after proceed, so changes the update made to the entity object show up,
            // e.g. "修改记录,修改之前的信息:X;修改之后的信息:Y".
            sb.append(";修改之后的信息:").append(entity);
        }

        if (null == MDC.get("userGuid"))
            MDC.put("userGuid", userGuid);

        if (null == MDC.get("ipAddress"))
            MDC.put("ipAddress", WebCommon.getIpAddr(request));

        MDC.put("log_id", WebCommon.getUUID());

        MDC.put("message", sb.toString());
        MDC.put("functionCode", moduleCode + "." + methodName);
        log.info(methodName);

        // Clears every MDC key on this thread, including any userGuid or ipAddress that was set
        // before this advice ran.
        MDC.clear();
        return result;
    }

    @PostConstruct
    public void init() {
        Assert.notNull(logName);
        log = LogFactory.getLog(logName);
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }
}
