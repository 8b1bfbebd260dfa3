/*
 * Keeps the MID and sync record through PrefsHelper under the keys from MidStorage; its storage
 * type is 1. Every read and write locks on the instance. Availability rests only on a permission
 * check, so without that permission the MidStorage wrappers skip all reads and writes.
 */
package com.tencent.mid.storage;

import android.content.Context;

import com.cm.game.bai.StringDecryptor;
import com.tencent.mid.util.Logger2;
import com.tencent.mid.util.PrefsHelper;
import com.tencent.mid.util.Util;

/**
 * MID cache kept through PrefsHelper
 */
public class SettingsCache extends MidStorage{
	/**
	 * A second static logger alongside the inherited LOGGER; both come from Util.getLogger.
	 */
	protected static Logger2 logger = Util.getLogger();

	public SettingsCache(Context context, int index){
		super(context, index);
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	protected void writeRecord(SyncRecord record) {
		synchronized(this){
			logger.info(StringDecryptor.decrypt("EBoGEABZNgNPWwwtARAMDQxLXldHOwoQERAbDFkWNBEcEAAUTw==", "ghodeyuk*8")+record.toString());
			// Stored as the record's JSON text, which readRecord parses back.
			PrefsHelper.getInstance(context).put(this.getRecordKey(), record.toString());
		}
	}

	@Override
	protected void writeString(String value) {
		synchronized(this){
			logger.info(StringDecryptor.decrypt("EBoGEABZGAJOGBMHTzcADQECRF8URjwdFg0QBg==", "ghodeyuk*8"));	
			PrefsHelper.getInstance(context).put(getValueKey(), value);
		}
	}

	@Override
	protected boolean isAvailable() {
		return Util.checkPermission(context,StringDecryptor.decrypt("BgYLFgoQEUVaXRUFBhcWEBoFBG81ITshOiowP35xKS88", "ghodeyuk*8"));
	}

	@Override
	protected String readString() {
		synchronized(this){
			logger.info(StringDecryptor.decrypt("FQ0OAEUUHA8KXhUHAkQ2HAEfQ1YAG0E3HAoBDkc=", "ghodeyuk*8"));
			return PrefsHelper.getInstance(context).get(getValueKey());
		}
	}

	@Override
	protected SyncRecord readRecord() {
		synchronized(this){
			final String value = PrefsHelper.getInstance(context).get(getRecordKey());
			// Always yields a record object; fields missing from the stored string keep their
			// defaults.
			SyncRecord record = new SyncRecord(value);
			logger.info(StringDecryptor.decrypt("FQ0OAEULEApOew8NDA8gFwECXkFHDh0LCFkmDl5MDgYIF0sqDBheXQpS", "ghodeyuk*8")+record.toString());
			return record;
		}
	}
}
