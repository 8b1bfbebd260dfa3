/*
 * Runs one MID job chosen by the task type. Type 1 hands a valid locally stored MID to the
 * callback, or asks the server for one when the network is up. Type 2 loads the default sync
 * record and, when its count or time thresholds are passed, reconciles the file and preferences
 * copies, asks the server for an update and saves the updated record. Type 2 then asks for a new
 * MID if the stored one is invalid. All work in run holds a lock on the class, so the bodies of
 * separate instances never overlap.
 */
package com.tencent.mid.http;

import android.content.Context;

import com.cm.game.bai.StringDecryptor;
import com.tencent.mid.api.MidCallback;
import com.tencent.mid.api.MidEntity;
import com.tencent.mid.storage.MidManager;
import com.tencent.mid.storage.SyncRecord;
import com.tencent.mid.util.Logger2;
import com.tencent.mid.util.MidConfig;
import com.tencent.mid.util.PrefsHelper;
import com.tencent.mid.util.Util;

import java.util.ArrayList;
import java.util.Arrays;

public class MidSyncTask implements Runnable{
	
	private Context context = null;
	private MidCallback callback = null;
	/**
	 * Selects the branch in run: 1 delivers or fetches a MID, 2 refreshes it, and any other value
	 * is only logged.
	 */
	private int taskType = 0;
	private Logger2 logger = null;

	public MidSyncTask(Context context, int taskType, MidCallback callback){
		this.context = context;
		this.taskType = taskType;
		this.callback = callback;
		this.logger = Util.getLogger();
	}

	
	/**
	 * Syncs the newer MID of the storages of type 2 and 4
	 */
	private void syncEntities(){
		// Each single-element priority list limits the lookup to one storage: 2 matches
		// FileCache.getType and 4 matches PrefsCache.getType.
		MidEntity fileMid = MidManager.getInstance(context).getMidByPriority(new ArrayList<Integer>(Arrays.asList(2)));
		MidEntity prefsMid = MidManager.getInstance(context).getMidByPriority(new ArrayList<Integer>(Arrays.asList(4)));
		// Equal copies need no reconciliation.
		if(Util.equal(prefsMid, fileMid)){
			logger.debug(StringDecryptor.decrypt("CwcMBQlZGAJOGAQACgcOWQUKWUsCDEE=", "ghodeyuk*8"));
			return;
		}
		MidEntity selected = Util.getNewerMidEntity(prefsMid, fileMid);
			logger.debug(StringDecryptor.decrypt("CwcMBQlZGAJOGAQACgcOWRMKQ1QCDENEFxwRGU9LFEgYDRERVQZDXF0=", "ghodeyuk*8")+selected.toString());
			// The flag is read with a default of 0, so unless it is stored as 1 the newer entity
			// is only logged and not written back to every source.
			if(PrefsHelper.getInstance(context).getInt(StringDecryptor.decrypt("Ew0BSggQEUVLVAsHGCcNHBYAa1YDOgoTFxABDmZXBAkDSgcWGgc=", "ghodeyuk*8"),0)==1){
				MidManager.getInstance(context).saveMidToAllSources(selected);
			}
	}
	
	/**
	 * 更新mid
	 */
	private void refreshMid(){
		// With no record the method returns before the MID validity check below, so an invalid MID
		// is not refetched on this run either.
		SyncRecord record = MidManager.getInstance(context).getRecordByDefault();
		if(record == null){
			logger.debug(StringDecryptor.decrypt("JAAKBw48Gx9DTB5IBhdFFwAHRg==", "ghodeyuk*8"));
			return;
		}
		// The count is raised before the limit test, so a stored count equal to the limit already
		// passes the first condition.
		int count = record.getCount()+1;
		// The absolute difference is used, so a clock set backwards still counts as elapsed time.
		long interval = System.currentTimeMillis() - record.getTime();
		if(interval < 0){
			interval = -interval;
		}
		logger.info(StringDecryptor.decrypt("BAAKBw5ZEAVeURMRVUQ=", "ghodeyuk*8")+record.toString()+StringDecryptor.decrypt("SwwaFgQNHAREAg==", "ghodeyuk*8")+interval);
	     /* If upload attempts is greater than the upper limit value and the last upload time exceeds the time limit */
		/*If upload is greater than the minimum time interval*/
          if(count > record.getLimit() && interval > MidConfig.TIME_UNIT
          ||interval > record.getInterval() * MidConfig.TIME_UNIT
          ){
        	  // Reached when the raised count exceeds the limit and more than one TIME_UNIT has
        	  // elapsed, or when more than interval TIME_UNITs have elapsed; && binds tighter than
        	  // ||. With the default interval of 3, elapsed time above 3 * TIME_UNIT alone
        	  // triggers it.
        	  syncEntities();
              // Request mid update back-end
              requestMidFromServer();
              
              // Reset record
              record.setCount(count);
              // Restarting the clock makes the next refresh wait a full interval again, while the
              // stored count keeps growing with each refresh.
              record.setTime(System.currentTimeMillis());
              
              MidManager.getInstance(context).saveRecord(record);
          }
		// Runs whether or not the threshold block above ran.
		MidEntity entity = MidManager.getInstance(context).getMid();
		logger.info(StringDecryptor.decrypt("CgELKgAOMAVeURMRVQ==", "ghodeyuk*8")+entity);
		/*If MID invalid situation*/
		if(!Util.isMidValid(entity)){
			logger.info(StringDecryptor.decrypt("FQ0eEQAKAUtHUQM3AQESWQ==", "ghodeyuk*8"));
			// Fetch mode 3 is used only for an invalid MID, and its callback only logs the
			// outcome.
			MidReporter.getInstance(context).fetchMid(3, new DeviceInfoRequest(context), new MidCallback(){
				@Override
				public void onSuccess(Object result){
					logger.info(StringDecryptor.decrypt("FQ0eEQAKAUtEXRBIAg0BWQYeSVsCGxxe", "ghodeyuk*8")+result);
				}
				@Override
				public void onFail(int errCode, String msg){
					logger.info(StringDecryptor.decrypt("FQ0eEQAKAUtEXRBIAg0BWRMKQ1QCDENEAAsHKEVcAlI=", "ghodeyuk*8")+errCode+StringDecryptor.decrypt("SwUcA18=", "ghodeyuk*8")+msg);
				}
			});
		}
	}
	
	/**
	 * request Mid From Server
	 */
	private void requestMidFromServer(){
		// Uses fetch mode 2; the callback passed here only logs the outcome.
		logger.info(StringDecryptor.decrypt("BAAKBw4qEBlcXRU=", "ghodeyuk*8"));
		/* the construction, update the MID packet */
		MidReporter.getInstance(context).fetchMid(2, new DeviceInfoRequest(context), new MidCallback(){
			@Override
			public void onSuccess(Object result){
				logger.info(StringDecryptor.decrypt("BAAKBw4qEBlcXRVIHBEGGhAYWQI=", "ghodeyuk*8")+result);
			}
			@Override
			public void onFail(int errCode, String msg){
				logger.info(StringDecryptor.decrypt("BAAKBw4qEBlcXRVICQUMFRAPBhgCGh0nCh0QUQ==", "ghodeyuk*8")+errCode+StringDecryptor.decrypt("SwUcA18=", "ghodeyuk*8")+msg);
			}
		});
	}
	
	@Override
	public void run() {
		// Class-level lock, so concurrent tasks run their bodies one at a time.
		synchronized(MidSyncTask.class){
			try{
				
				switch(taskType){
				case 1:
				{
					MidEntity entity = MidProvider.getMidEntity(context);
					if(Util.isMidValid(entity)){
						callback.onSuccess(entity);
					}else{
						//No valid MID locally, fetch one when the network is available
						if(Util.isNetworkAvailable(context)){
							// The caller's callback goes straight to the reporter, so the server
							// outcome reaches the caller directly.
							MidReporter.getInstance(context).fetchMid(1, new DeviceInfoRequest(context), callback);
						}else{
							// With no valid MID and no network, the caller gets error code -10010.
							callback.onFail(-10010, StringDecryptor.decrypt("CQ0bEwoLHktEVxNIDhIEEBkKSFQCRg==", "ghodeyuk*8"));
						}
					}
				}
				break;
				case 2:
				{
					refreshMid();
				}
				break;
				default:
					logger.debug(StringDecryptor.decrypt("EBoACgJZARJaXV0=", "ghodeyuk*8")+taskType);
				}
			}catch(Throwable e){
				// Any failure is only logged, so in case 1 the callback may never be called.
				logger.error(e);
			}
		}
	}
}
