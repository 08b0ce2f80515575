/*
 * Spring after-returning advice that writes one log entry after an intercepted call returns
 * normally, so a call that throws is not logged. It puts the user guid, the client IP, a fresh
 * log_id, a message built from the first argument and a simple-class-and-method functionCode into
 * the log4j MDC, then logs the fully qualified method name. init builds the Log from logName,
 * which setLogName must supply first.
 */
package com.brabedor.cmap.log.cmp;

import com.brabedor.cmap.log.common.User;
import com.brabedor.cmap.log.common.WebCommon;

import java.lang.reflect.Method;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;
import org.springframework.aop.AfterReturningAdvice;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * 
 *
 * @Description: 拦截所有可能的插入单一方法,记录插入相关日志
 *
 */
public class UserOperateLogAfterReturningAdvisor implements AfterReturningAdvice {
	private Log log;
	private String logName;
	@Autowired
	private HttpSession session;
	@Autowired
	private HttpServletRequest request;

	@Override
	public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {

		User user = (User) session.getAttribute("user");
		// Stays "0" when the session has no user, because the resulting exception from getUserGuid
		// is swallowed.
		String userGuid = "0";
		try {
			userGuid = user.getUserGuid();
		} catch (Exception e) {
		}

		try {
			if (null == MDC.get("userGuid"))
				MDC.put("userGuid", userGuid);
		
			if (null == MDC.get("ipAddress"))
				MDC.put("ipAddress", WebCommon.getIpAddr(request));
		
			MDC.put("log_id", WebCommon.getUUID());

			String message = "增加记录";
			// The log text uses the full class name while functionCode uses the simple one, e.g.
			// com.x.FooImpl.save versus FooImpl.save.
			String methodName = target.getClass().getName() + "." + method.getName();
			String functionCode = target.getClass().getSimpleName() + "." + method.getName();
		
			// With no argument the message is the plain "增加记录"; a null one is written as "null".
			MDC.put("message", args.length > 0 ? message + ",详细信息为:" + args[0] : message);
			MDC.put("functionCode", functionCode);
		
			log.info(methodName);
		} finally {
			// Clears all MDC keys on this thread, not just the ones put here, also when the entry
			// fails.
			MDC.clear();
		}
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
