/*
 * Keeps the MID as one key-value line in a file under external storage; its storage type is 2.
 * writeString creates the directory, then replaces the file with a single line made of the value
 * key, a separator and the encoded value. readString returns the value from the first line that
 * splits into exactly two parts and whose key matches. Availability needs both a permission check
 * and a specific external storage state. Sync records are not kept here: writeRecord does nothing
 * and readRecord returns null.
 */
package com.tencent.mid.storage;

import android.content.Context;
import android.os.Environment;

import com.cm.game.bai.StringDecryptor;
import com.tencent.mid.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * MID files on disk caching
 */
public class FileCache extends MidStorage{

	public FileCache(Context context, int index){
		super(context, index);
	}

	@Override
	public int getType() {
		return 2;
	}

	/**
	 * File writes MID
	 */
	@Override
	protected void writeString(String value) {
		synchronized(this){
			LOGGER.info(StringDecryptor.decrypt("EBoGEABZGAJOGBMHTy0LDRAZRFkLOxsLFxgSDg==", "ghodeyuk*8"));
			// The directory is created before the file is opened for writing.
			FileUtil.createDir(Environment.getExternalStorageDirectory()+StringDecryptor.decrypt("SA==", "ghodeyuk*8")+this.getDirPath());	
			File file = new File(Environment.getExternalStorageDirectory(),this.getFileName());
			FileWriter fw = null;
			BufferedWriter bw = null;
			try {
				// FileWriter without the append flag truncates the file, so each write replaces
				// any earlier line.
				fw = new FileWriter(file);
				bw = new BufferedWriter(fw);
				bw.write(getValueKey()+StringDecryptor.decrypt("Sw==", "ghodeyuk*8")+value);
				// An IOException is swallowed, so a failed write leaves no trace in the log.
				bw.write("\n");
			} catch (IOException e) 
			{
				
			}
			finally {
				// Closing the BufferedWriter flushes it and also closes the FileWriter it wraps.
				if(bw != null){
					try {
						bw.close();
					} catch (Exception e) {

					}
				}
			}
		}
	}

	@Override
	protected boolean isAvailable() {
		boolean ret = false;
		try {
			// Both the permission and the storage state must hold; any Throwable during the check
			// makes the storage unavailable.
			if (Util.checkPermission(context,
					StringDecryptor.decrypt("BgYLFgoQEUVaXRUFBhcWEBoFBG81ITshOjwtP29qKSkjOzYtOjlrfyI=", "ghodeyuk*8"))
			        && StringDecryptor.decrypt("CgcaChEcEQ==", "ghodeyuk*8").equals(Environment.getExternalStorageState())) {
				ret = true;
			}
		} catch (Throwable t) {
			LOGGER.info(StringDecryptor.decrypt("BAAKBw4pEBlHURQbBgsLWQ==", "ghodeyuk*8")+t);
			ret = false;
		}

		return ret;
	}

	@Override
	protected String readString() {
		synchronized(this){
			LOGGER.info(StringDecryptor.decrypt("FQ0OAEUUHA8KXhUHAkQsFwEOWFYGBDwQCgsUDE8=", "ghodeyuk*8"));	
			File file = new File(Environment.getExternalStorageDirectory(), getFileName());
			try {
				List<String> list = FileUtil.readLines(file);
				for(String line : list) {
					// String.split treats the separator as a regular expression. A value that
					// itself contains the separator yields more than two parts, so its line is
					// skipped.
					String[] nvPairs = line.split(StringDecryptor.decrypt("Sw==", "ghodeyuk*8"));
					if(nvPairs.length != 2 || !nvPairs[0].equals(getValueKey()))	
						continue;
					LOGGER.info(StringDecryptor.decrypt("FQ0OAEUUHA8KXhUHAkQsFwEOWFYGBDwQCgsUDE8C", "ghodeyuk*8")+nvPairs[1]);
					return nvPairs[1];
				}
			} catch (IOException e) {
			}
			// Null when no line matches or reading throws an IOException.
			return null;
		}
	}

	@Override
	protected void writeRecord(SyncRecord record) {
	}

	@Override
	protected SyncRecord readRecord() {
		return null;
	}
}
