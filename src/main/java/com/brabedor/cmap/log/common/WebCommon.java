package com.brabedor.cmap.log.common;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

/**
 *    
 *
 * @Description: 日志切面使用的Web公共方法
 *
 */
public class WebCommon {

	/**
	 * The client's address as the servlet container reports it.
	 */
	public static String getIpAddr(HttpServletRequest request) {
		// Behind a proxy this is the proxy's address.
		return request.getRemoteAddr();
	}

	public static String getUUID() {
		// Random UUID as 36 lowercase hex digits and dashes.
		return UUID.randomUUID().toString();
	}

	/**
	 * 首字母小写, e.g. "UserService" gives "userService".
	 */
	public static String uncapitalize(String str) {
		return StringUtils.uncapitalize(str);
	}
}
