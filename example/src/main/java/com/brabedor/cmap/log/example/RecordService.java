package com.brabedor.cmap.log.example;

import java.util.List;

/**
 *    
 *
 * @Description: 示例服务,记录为"id:text"字符串
 *
 */
public interface RecordService {

	List<String> search(String text);

	String insert(String record);

	String update(String record);

	int delete(String ids);

	// The update and delete advisors read the stored records through these two.
	String getEntityByID(String id);

	/**
	 * Looks up the stored record with the same id as the given one.
	 */
	String getEntityByObject(Object record);
}
