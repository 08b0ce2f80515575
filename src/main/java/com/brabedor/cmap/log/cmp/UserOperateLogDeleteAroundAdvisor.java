/*
 * Around-advice for delete calls that captures each record's string form before removal. It reads
 * the first argument as a comma-separated id list and looks up the Spring bean for the declaring
 * class in the web application context. It then calls that bean's getEntityByID(String) once per
 * id, proceeds, writes MDC keys and one info entry, and clears the MDC. If the delete throws, the
 * exception propagates from proceed and nothing is logged.
 */
package com.brabedor.cmap.log.cmp;

import com.google.common.collect.Lists;
import com.brabedor.cmap.log.common.User;
import com.brabedor.cmap.log.common.WebCommon;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.List;
import java.util.StringTokenizer;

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
 *
 * @Description: 实现MethodInterceptor拦截所有可能的删除方法,记录删除的其操作相关的日志
 *
 */
public class UserOperateLogDeleteAroundAdvisor implements MethodInterceptor {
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
		
		String message = "删除{0}条记录";
		String moduleCode = invocation.getMethod().getDeclaringClass().getSimpleName();
		String methodName = invocation.getMethod().getName();
		// A non-null first argument is required; its toString supplies the ids, e.g. "3,7" yields
		// the tokens "3" and "7".
		String ids = invocation.getArguments()[0].toString();

		WebApplicationContext wct = WebApplicationContextUtils.getWebApplicationContext(session.getServletContext());

//		Bean名为类名首字母小写
		String service = WebCommon.uncapitalize(moduleCode);
		Object obj;
		try {
			obj = wct.getBean(service);
		} catch (NoSuchBeanDefinitionException e) {
//			Bean名为去掉Impl后的类名首字母小写
			service = moduleCode.replace("Impl", "");
			service = WebCommon.uncapitalize(service);
			try {
				obj = wct.getBean(service);
			} catch (Exception e1) {
				// If the second lookup fails for any reason, obj is null, so the record lookup
				// below throws and list stays empty.
				obj = null;
			}
		}	

		List<String> list = Lists.newArrayList();

		// Records are read before proceed because they cannot be fetched once deleted. Any failure
		// here (no bean, no getEntityByID, lookup error) is swallowed and list stays empty; an id
		// whose lookup gives null is skipped.
		try {
			Method method = obj.getClass().getMethod("getEntityByID", String.class);
			StringTokenizer st = new StringTokenizer(ids, ",");
			while (st.hasMoreTokens()) {
				Object re = method.invoke(obj, st.nextToken());
				if (null != re)
					list.add(re.toString());
			}
		} catch (Exception e) {
		}

		Object result = invocation.proceed();

		String msg = "删除记录";
		int size = list.size();
		// When records were found, e.g. two, msg becomes "删除2条记录,详细信息为:[a, b]". Otherwise it stays
		// "删除记录".
		if (size > 0) {
			msg = MessageFormat.format(message, list.size()) + ",详细信息为:" + list.toString();
		}

		if (null == MDC.get("userGuid"))
			MDC.put("userGuid", userGuid);
		
		if (null == MDC.get("ipAddress"))
			MDC.put("ipAddress", WebCommon.getIpAddr(request));
		
		MDC.put("log_id", WebCommon.getUUID());
		
		MDC.put("message", msg);
		MDC.put("functionCode", moduleCode + "." + methodName);
		
		log.info(methodName);
		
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
