/*
 * Bean holding the session user's guid, printed as userGuid in log entries.
 */
package com.brabedor.cmap.log.common;

/**
 *    
 *
 * @Description: 登录用户,由宿主的登录放入session属性user中
 *
 */
public class User {

	private String userGuid;

	public String getUserGuid() {
		return userGuid;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid;
	}
}
