/*
 * Keeps "id:text" records in memory, keyed by the text before the first colon. Search, insert,
 * update and delete carry the operate-log annotations; update and delete name the bean
 * "recordService". The two lookup methods read a stored record by id.
 */
package com.brabedor.cmap.log.example;

import com.brabedor.cmap.log.cmp.OperateType;
import com.brabedor.cmap.log.cmp.UserOperateLog;
import com.brabedor.cmap.log.cmp.UserOperateLog_Delete;
import com.brabedor.cmap.log.cmp.UserOperateLog_Insert;
import com.brabedor.cmap.log.cmp.UserOperateLog_Update;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 *    
 *
 * @Description: 在内存中保存记录,以id为键
 *
 */
public class RecordServiceImpl implements RecordService {

	/**
	 * Sorted and concurrent, so search returns records in string order of id ("10" before "2") and
	 * servlet threads may call at once.
	 */
	private final Map<String, String> records = new ConcurrentSkipListMap<>();

	@Override
	@UserOperateLog(operateType = OperateType.查询)
	public List<String> search(String text) {
		List<String> found = new ArrayList<>();
		for (String record : records.values()) {
			// A null text makes contains throw NullPointerException; an empty text matches every
			// record.
			if (record.contains(text))
				found.add(record);
		}
		return found;
	}

	@Override
	@UserOperateLog_Insert
	public String insert(String record) {
		records.put(id(record), record);
		return record;
	}

	@Override
	@UserOperateLog_Update(service = "recordService")
	public String update(String record) {
		// Returns the record previously stored under that id, or null if the id was new, so update
		// also inserts.
		return records.put(id(record), record);
	}

	@Override
	@UserOperateLog_Delete(service = "recordService")
	public int delete(String ids) {
		int deleted = 0;
		// Unknown or repeated ids add nothing: "1,1,9" with only id 1 stored returns 1.
		for (String id : ids.split(",")) {
			if (null != records.remove(id))
				deleted++;
		}
		return deleted;
	}

	@Override
	public String getEntityByID(String id) {
		return records.get(id);
	}

	@Override
	public String getEntityByObject(Object record) {
		// Finds the stored record that shares the argument's id, e.g. "1:new" returns the current
		// "1:old".
		return records.get(id(record.toString()));
	}

	private static String id(String record) {
		// The id is the text before the first colon, so "7:a:b" gives "7"; without a colon,
		// indexOf returns -1 and substring throws.
		return record.substring(0, record.indexOf(':'));
	}
}
