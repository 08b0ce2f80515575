/*
 * Spring before-advice that writes one log entry for each intercepted call, ahead of the call
 * itself. It fills log4j MDC keys with the session user's guid, the client IP, a fresh log_id, a
 * simple-class-and-method functionCode and a message built from the arguments, then logs the
 * method name through a commons-logging Log. init creates that Log from logName, so setLogName
 * must run before init.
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
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 *    
 *
 * @Description: 拦截所有可能的查询所有方法,记录操作中的查询相关日志
 *
 */
public class UserOperateLogAdvisor implements MethodBeforeAdvice {
	private Log log;
	private String logName;
	@Autowired
	private HttpSession session;
	@Autowired
	private HttpServletRequest request;

	@Override
	public void before(Method method, Object[] args, Object target) throws Throwable {

		String message = "查询记录";
		String methodName = target.getClass().getSimpleName() + "." + method.getName();
		String functionCode = methodName;
		// With no "user" attribute, user is null, getUserGuid throws, and the empty catch leaves
		// userGuid as "0".
		User user = (User) session.getAttribute("user");
		String userGuid = "0";
		try {
			userGuid = user.getUserGuid();
		} catch (Exception e) {
		}

		try {
			// userGuid and ipAddress are set only when absent, so values already on this thread's
			// MDC are kept, while functionCode, log_id and message are overwritten on every call.
			if (null == MDC.get("userGuid"))
				MDC.put("userGuid", userGuid);
		
			if (null == MDC.get("ipAddress"))
				MDC.put("ipAddress", WebCommon.getIpAddr(request));
		
			MDC.put("functionCode", functionCode);
		
			MDC.put("log_id", WebCommon.getUUID());
				
			StringBuilder sb = new StringBuilder();
			sb.append(message);
			int len = args.length;
			// Example: args ("a", null, 3) give "查询记录,详细参数:a;3;" because null arguments are
			// skipped; with no args the message stays "查询记录".
			if (len > 0) {
				sb.append(",详细参数:");
				for (int i = 0; i < len; i++) {
					if (null != args[i])
						sb.append(args[i].toString()).append(";");
				}
			}
		
			MDC.put("message", sb.toString());
			log.info(methodName);
		} finally {
			// Clears every MDC key on this thread, including any userGuid or ipAddress set before
			// this advice ran, also when the entry fails.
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
