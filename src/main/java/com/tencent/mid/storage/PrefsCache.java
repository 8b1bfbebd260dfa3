/*
 * Stores the MID and its sync record as strings in the app's default SharedPreferences; its
 * storage type is 4, and MidStorage.writeEntity notifies MidNotifier for this type. Every read and
 * write locks on the instance. Records are saved as SyncRecord.toString JSON and read back through
 * the SyncRecord JSON constructor.
 */
package com.tencent.mid.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cm.game.bai.StringDecryptor;

/**
 * Write SharedPreferences MID
 */
public class PrefsCache extends MidStorage{
	public PrefsCache(Context context, int index){
		super(context, index);
	}

	@Override
	public int getType() {
		return 4;
	}

	/**
	 * Write into synchronization object
	 */
	@Override
	protected void writeRecord(SyncRecord record) {
		synchronized(this){
			LOGGER.info(StringDecryptor.decrypt("EBoGEABZNgNPWwwtARAMDQxLXldHGwcFFxwRO1hdAQ0dAQsaEBgQ", "ghodeyuk*8")+record.toString());
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(getRecordKey(), record.toString());
			// commit writes synchronously before returning, so a read that follows sees the value.
			editor.commit();
		}
	}
	
	/**
	 * Write into MID
	 */
	public void putValue(String key,String value){
		synchronized(this){
			LOGGER.info(StringDecryptor.decrypt("EBoGEABZGAJOGBMHTxcNGAcOTmgVDQkBFxwbCE9L", "ghodeyuk*8"));
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}
	public String getValue(String key){
		synchronized(this){
			LOGGER.info(StringDecryptor.decrypt("FQ0OAEUUHA8KXhUHAkQWERQZT1w3GgoCAAsQBUldFIfT6EUSEBIX", "ghodeyuk*8")+key);	
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Returns null when the key has never been written.
			return prefs.getString(key, null);
		}
	}
	
	@Override
	protected boolean isAvailable() {
		// Always true, so the availability checks in MidStorage never skip this storage.
		return true;
	}

	@Override
	protected void writeString(String value) {
		putValue(getValueKey(),value);
	}

	@Override
	protected String readString() {
		return getValue(getValueKey());
	}

	@Override
	protected SyncRecord readRecord() {
		synchronized(this){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			final String value = prefs.getString(getRecordKey(), null);
			// Always returns a new record, never null; a missing or partial stored string leaves
			// the absent fields at SyncRecord's defaults.
			SyncRecord record = new SyncRecord(value);
			LOGGER.info(StringDecryptor.decrypt("FQ0OAEU6HQ5JUyIGGw0RAFUNWFcKSBwMBAsQD3pKAg4KFgAXFg5ZAg==", "ghodeyuk*8")+record.toString());
			return record;
		}
	}
}
