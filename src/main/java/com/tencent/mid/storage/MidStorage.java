package com.tencent.mid.storage;

import android.content.Context;

import com.cm.game.bai.StringDecryptor;
import com.tencent.mid.api.MidEntity;
import com.tencent.mid.api.MidNotifier;
import com.tencent.mid.util.Logger2;
import com.tencent.mid.util.Util;

/**
 * The read-write MID data.
 *
 */

public abstract class MidStorage {
	protected static Logger2 LOGGER = Util.getLogger();
	protected Context context = null;
	/**
	 * A nonzero index is appended to every directory, file and key name, so several stores of one
	 * type stay separate. Index 0 uses the bare name.
	 */
	protected int index = 0;

	/**
	 * Constructor
	 */
	protected MidStorage(Context context, int index){
		this.context = context;
		this.index = index;
	}
	
	/**
	 * Get storage type
	 */
	public abstract int getType();
	/**
	 * Write string
	 */
	protected abstract void writeString(String value);
	/**
	 *Write into synchronization object
	 */
	protected abstract void writeRecord(SyncRecord record);

	/**
	 * Read string
	 */
	protected abstract String readString();
	/**
	 * Read synchronization record
	 */
	protected abstract SyncRecord readRecord();
	/**
	 * Coding
	 */
	protected String encodeValue(String value){
		return Util.encode(value);
	}
	/**
	 * Decoding
	 */
	protected String decodeValue(String value){
		return Util.decode(value);
	}
	
	/**
	 * Whether the storage can be read and written
	 */
	protected abstract boolean isAvailable();
	
	/**
	 * Gets the file storage directory
	 */
	public String getDirPath(){
		if(index == 0){
			return Util.decode(StringDecryptor.decrypt("UTBXPVEhESYYbg8eAVQsRA==", "ghodeyuk*8"));
		}else{
			return Util.decode(StringDecryptor.decrypt("UTBXPVEhESYYbg8eAVQsRA==", "ghodeyuk*8"))+index;
		}
	}
	/**
	 * Gets the file name
	 */	
	public String getFileName(){
		if(index == 0){
			return Util.decode(StringDecryptor.decrypt("UTBXPVEhESYYbg8eAVQuHw8Ib1kTLwEzBDcgVg==", "ghodeyuk*8"));
		}else{
			return Util.decode(StringDecryptor.decrypt("UTBXPVEhESYYbg8eAVQuHw8Ib1kTLwEzBDcgVg==", "ghodeyuk*8"))+index;
		}
	}

	/**
	 * Gets the record MID key
	 */	
	public String getRecordKey(){
		if(index == 0){
			return Util.decode(StringDecryptor.decrypt("UwM6U1QVO1IcbC09AAkhSAMkfwELDwVdMFIeIEdAIzgjMihSDxFASxNdOlk=", "ghodeyuk*8"));
		}else{
			return Util.decode(StringDecryptor.decrypt("UwM6U1QVO1IcbC09AAkhSAMkfwELDwVdMFIeIEdAIzgjMihSDxFASxNdOlk=", "ghodeyuk*8"))+index;
		}
	}
	
	/**
	 *Get MID Key
	 */	
	protected String getValueKey(){
		if(index == 0){
			return Util.decode(StringDecryptor.decrypt("UwM6U1QVO1IcbC09AAkhSAMkfwELDwVdMQ5IVg==", "ghodeyuk*8"));
		}else{
			return Util.decode(StringDecryptor.decrypt("UwM6U1QVO1IcbC09AAkhSAMkfwELDwVdMQ5IVg==", "ghodeyuk*8"))+index;
		}
	}
	
	/**
	 * Save the MID
	 */
	public void writeEntity(MidEntity entity){
		if(entity == null)
			return;
		// Only type 4 storages notify MidNotifier. The notification happens before the
		// availability check in writeEncoded, so it runs even if the write is skipped.
		if(getType() == 4){
			MidNotifier.getInstance(context).notifyMid(entity.getMid());
		}
		// The MID is kept as the encoded entity.toString. getEntity reverses this with decodeValue
		// and then MidEntity.parse.
		writeEncoded(entity.toString());
	}
	
	/**
	 * Preserve sync object
	 */
	public void saveRecord(SyncRecord record){
		// Null records are ignored, and writes are silently dropped while the storage is
		// unavailable.
		if(record == null)
			return;
		//True as available to read and write permissions
		if(isAvailable()){
			writeRecord(record);
		}
	}
	
	/**
	 * Read record MID
	 */
	public MidEntity getEntity(){
		String value = readEncoded();
		if(value!=null){
			return MidEntity.parse(value);
		}
		return null;
	}
	
	/**
	 * Read syn record
	 */
	public SyncRecord getRecord(){
		//True as available to read and write permissions
		if(isAvailable()){
			return readRecord();
		}
		// Null is returned both when the storage is unavailable and when the subclass keeps no
		// record, as in FileCache.
		return null;
	}
	
	/**
	 * Encodes and writes the value
	 */
	private void writeEncoded(String value){
		if(isAvailable()){
			writeString(encodeValue(value));
		}
	}
	
	/**
	 * Reads and decodes the value
	 */
	private String readEncoded(){
		if(isAvailable()){
			return decodeValue(readString());
		}
		return null;
	}
}
