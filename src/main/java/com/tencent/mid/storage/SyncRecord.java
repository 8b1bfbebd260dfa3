/*
 * Holds the state that paces MID refreshes: the last refresh time, a running count, a count limit
 * and a minimum interval. It round-trips through JSON: toString writes all four fields under the
 * KEY_ constants, and the String constructor reads back whichever of them are present.
 */
package com.tencent.mid.storage;

import com.cm.game.bai.StringDecryptor;
import com.tencent.mid.util.Logger2;
import com.tencent.mid.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploading MID Log
 */
public class SyncRecord {
	
	public static String KEY_TIME = StringDecryptor.decrypt("Exs=", "ghodeyuk*8");
	public static String KEY_COUNT = StringDecryptor.decrypt("EwECARY=", "ghodeyuk*8");
	public static String KEY_LIMIT = StringDecryptor.decrypt("Cg4dARQ=", "ghodeyuk*8");
	public static String KEY_INTERVAL = StringDecryptor.decrypt("CgwOHRY=", "ghodeyuk*8");

	private static Logger2 LOGGER = Util.getLogger();
	
	/**
	 * Zero until a refresh is stored, so the elapsed time measured in MidSyncTask starts out equal
	 * to the current epoch milliseconds.
	 */
	private long time = 0;
	private int count = 1;
	/**
	 * Default count limit; MidSyncTask compares the raised count against it.
	 */
	private int limit = 1024;
	/**
	 * Default interval in TIME_UNITs; with 3, a refresh is due once elapsed time exceeds 3 *
	 * TIME_UNIT.
	 */
	private int interval = 3;

	public SyncRecord(){
		
	}
	
	/**
	 * Parses a record from JSON
	 */
	public SyncRecord(String str){
		// A string rejected by Util.isStringValid leaves every field at its default.
		if(!Util.isStringValid(str))
			return;
		try {
			JSONObject json = new JSONObject(str);
			// isNull is true for both a missing key and a JSON null, so each field is optional.
			if(json.isNull(KEY_TIME) == false){
				time = json.getLong(KEY_TIME);
			}
			if(json.isNull(KEY_LIMIT) == false){
				limit = json.getInt(KEY_LIMIT);
			}
			if(json.isNull(KEY_COUNT) == false){
				count = json.getInt(KEY_COUNT);
			}
			if(json.isNull(KEY_INTERVAL) == false){
				interval = json.getInt(KEY_INTERVAL);
			}
		} catch (JSONException e) {
			// A parse error is only logged; fields read before it keep their parsed values and the
			// rest keep their defaults.
			LOGGER.debug(e.toString());
		}
	}
	
	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	/**
	 * Set acquisition of MID timestamps
	 */
	public void setTime(long time){
		this.time = time;
	}
	
	/**
	 * Gets the time to get MID
	 */
	public long getTime(){
		return time;
	}
	
	/**
	 * Set the counter
	 */
	public void setCount(int count){
		this.count = count;
	}

	/**
	 * Get up counter
	 */
	public int getCount(){
		return count;
	}
	
	/**
	 * Upper limit for the number of times
	 */
	public void setLimit(int limit){
		this.limit = limit;
	}

	/**
	 * Get the upper limit value
	 */
	public int getLimit(){
		return limit;
	}
	
	@Override
	public String toString(){
		JSONObject json = new JSONObject();
		try {
			// Writes the same four keys the constructor reads, so the output parses back into an
			// equal record.
			json.put(KEY_TIME, time);
			json.put(KEY_COUNT, count);
			json.put(KEY_LIMIT, limit);
			json.put(KEY_INTERVAL, interval);
		} catch (JSONException e) {
			LOGGER.debug(e.toString());
		}
		// If a put fails, the JSON holds only the fields added before the failure.
		return json.toString();
	}
}
