/*
 * Enumerates operation kinds for the logging annotations; each constant carries an uppercase code
 * that getType returns.
 */
package com.brabedor.cmap.log.cmp;

/**
 *    
 *
 * @Description: 操作类型Enum
 *
 */
public enum OperateType {

	登录("LOGIN"), 
	退出("LOGOUT"), 
	查询("SEARCH"), 
	增加("INSERT"), 
	修改("UPDATE"), 
	删除("DELETE"), 
	访问("VISIT"),
	其他("OTHER");

	private String value;

	private OperateType(String value) {
		this.value = value;
	}

	public String getType() {
		return this.value;
	}
}
