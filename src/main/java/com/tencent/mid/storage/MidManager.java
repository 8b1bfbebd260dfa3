/*
 * Keeps a device identifier entity (MidEntity) in several MidStorage back ends, keyed by the
 * integers 1, 2 and 4, and reads it back by trying keys in a priority order until one yields a
 * valid entity. There are three storage groups. The main group is built in the constructor with
 * argument 3. The extra group (1000001) and the fallback group (0) are created lazily on first
 * use. resolveMid runs a chain of lookups across the main group, the fallback group and other
 * apps, caches the winner in currentMid, and copies fallback hits back into the main group. All of
 * this state lives in one process-wide instance returned by getInstance.
 */
package com.tencent.mid.storage;

import android.content.Context;

import com.cm.game.bai.u794;
import com.tencent.mid.api.MidEntity;
import com.tencent.mid.util.Logger2;
import com.tencent.mid.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MidManager {

    /**
     * Set once by getInstance and never cleared, so every caller shares the same storages and
     * caches.
     */
    private static MidManager instance = null;
    private Map<Integer, MidStorage> sources = null;
    private Context appContext = null;
    private Logger2 logger = Util.getLogger();
    /**
     * Null until getExtraSources runs; methods that read this field directly call getExtraSources
     * first.
     */
    Map<Integer, MidStorage> extraSources = null;
    /**
     * Cache for getMid; it is re-queried only while it fails Util.isMidValid, so a null result is
     * retried on the next call.
     */
    MidEntity cachedMid = null;
    /**
     * Null until getFallbackSources runs.
     */
    Map<Integer, MidStorage> fallbackSources = null;
    /**
     * Cache for resolveMid; it is separate from cachedMid and filled from the main and fallback
     * groups rather than the extra group.
     */
    private MidEntity currentMid = null;
    /**
     * Cleared after the first resolveMid, so the source-4 repair in resolveMid runs once for the
     * singleton.
     */
    boolean firstCall = true;

    private MidManager(Context context) {
        // The long-lived singleton keeps the application-wide context rather than the caller's
        // context.
        this.appContext = context.getApplicationContext();
        sources = new HashMap<Integer, MidStorage>(3);
        sources.put(1, new SettingsCache(context, 3));
        sources.put(2, new FileCache(context, 3));
        sources.put(4,new PrefsCache(context,3));
    }

    /**
     * Returns the raw entity from one storage with no validity check, or null when the key has no
     * storage.
     */
    private MidEntity queryMid(int sourceId, Map<Integer, MidStorage> map) {
        if (this.sources != null) {
            MidStorage storage = map.get(sourceId);
            if (storage != null) {
                return storage.getEntity();
            }
        }
        return null;
    }

   
    /**
     * Synchronized so that concurrent first calls build a single instance; the context passed on
     * later calls is ignored.
     */
    public static synchronized MidManager getInstance(Context context) {
        if (null == instance) {
            instance = new MidManager(context);
        }
        return instance;
    }

    /**
     * Built on the first call and reused afterwards; each storage is constructed with 1000001
     * where the main group uses 3.
     */
    private Map<Integer, MidStorage> getExtraSources() {
        if (null == extraSources) {
            extraSources = new HashMap<Integer, MidStorage>(3);
            extraSources.put(1, new SettingsCache(appContext, 1000001));
            extraSources.put(2, new FileCache(appContext, 1000001));
            extraSources.put(4,new PrefsCache(appContext,1000001));
        }
        return extraSources;
    }

    private Map<Integer, MidStorage> getFallbackSources() {
        if (null == fallbackSources) {
            fallbackSources = new HashMap<Integer, MidStorage>(3);
            fallbackSources.put(1, new SettingsCache(appContext, 0));
            fallbackSources.put(2, new FileCache(appContext, 0));
            fallbackSources.put(4, new PrefsCache(appContext, 0));
        }
        return fallbackSources;
    }

    /**
     * Queries the extra group in the order 4, 1, 2 only when the cached entity is invalid. Returns
     * null if no storage holds a valid entity.
     */
    public MidEntity getMid() {
        getExtraSources();
        if (!Util.isMidValid(cachedMid)) {
            List<Integer> sourcePriority = Arrays.asList(4, 1, 2);
            cachedMid = queryMidFromSources(new ArrayList<Integer>(sourcePriority), extraSources);
        }
        logger.debug(u794.֏("FQ0OACscAj1PShQBAAooEBEuREwOHBZe", "ghodeyuk*8") + cachedMid);
        return cachedMid;
    }

    /**
     * Uses the main group with the caller's order, for example [1, 2] never consults key 4.
     */
    public MidEntity getMidByPriority(List<Integer> sourcePriority) {
        return queryMidFromSources(sourcePriority, this.sources);
    }

    /**
     * Skips missing keys, null entities and entities whose isMidValid is false, and returns the
     * first valid one. Example: with order [4, 1, 2], if key 4 holds an invalid entity and key 1 a
     * valid one, key 1's entity is returned and key 2 is never read. A null or empty list or map
     * gives null.
     */
    public MidEntity queryMidFromSources(List<Integer> sourcePriority, Map<Integer, MidStorage> map) {
        MidEntity queryResult = null;
        if (sourcePriority != null && sourcePriority.size() != 0 && map != null && map.size() != 0) {
            for (Integer p : sourcePriority) {
                MidStorage storage = map.get(p);
                if (storage != null) {
                    queryResult = storage.getEntity();
                    if (queryResult != null) {
                        if (queryResult.isMidValid()) {
                            return queryResult;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Starts from the record found by getRecordByDefault. It overrides limit and interval only
     * when the new value is positive, stamps the current time, resets the count to 0 and writes
     * the record to every main storage.
     */
    public void recordStat(int count, int period) {
        SyncRecord stat = this.getRecordByDefault();
        if (count > 0) {
            stat.setLimit(count);
        }
        if (period > 0) {
            stat.setInterval(period);
        }
        stat.setTime(System.currentTimeMillis());
        stat.setCount(0);
        this.saveRecord(stat);
    }

    public void saveMid(MidEntity entity) {
        saveMidWithProvider(entity,true);
    }

    /**
     * Stamps a missing or non-positive timestamp, then writes the entity to every extra storage.
     * When check is set and a context exists, it also publishes entity.toString() under this app's
     * package name through Util.insertMid2Provider.
     */
    public void saveMidWithProvider(MidEntity entity, boolean check) {
        if (entity.getTimestamps() <= 0) {
            entity.setTimestamps(System.currentTimeMillis());
        }
        logger.debug(u794.֏("EBoGEAA3EBx8XRUbBgsLNBwPb1YTARsdRRQcD29WEwEbHV8=", "ghodeyuk*8") + entity);
        Map<Integer, MidStorage> map = this.getExtraSources();
        for (Map.Entry<Integer, MidStorage> entry : map.entrySet()) {
            MidStorage storage = entry.getValue();
            storage.writeEntity(entity);
        }
        if (check) {
            if (null == appContext) {
                return;
            }
            Util.insertMid2Provider(appContext, appContext.getPackageName(), entity.toString());
        }
    }

    /**
     * Writes to the main group only; a time of 0 or less is replaced by the current time before
     * writing.
     */
    public void saveRecord(SyncRecord stat) {
        if (stat.getTime() <= 0) {
            stat.setTime(System.currentTimeMillis());
        }
        Map<Integer, MidStorage> map = this.sources;
        for (Map.Entry<Integer, MidStorage> entry : map.entrySet()) {
            MidStorage storage = entry.getValue();
            storage.writeRecord(stat);
        }
    }

    /**
     * Returns the first non-null record in the given order without any validity check, or null if
     * none is found.
     */
    public SyncRecord getRecordByPriority(List<Integer> sourcePriority) {
        SyncRecord stat = null;
        if (sourcePriority != null && sourcePriority.size() != 0) {
            for (Integer p : sourcePriority) {
                MidStorage storage = this.sources.get(p);
                if (storage != null) {
                    stat = storage.getRecord();
                    if (stat != null) {
                        return stat;
                    }
                }
            }
        }
        return stat;
    }

    /**
     * Returns an empty string instead of null when getMid finds nothing valid.
     */
    public String getMidString() {
        MidEntity result = this.getMid();
        if (Util.isMidValid(result)) {
            return result.getMid();
        } else {
            return "";
        }
    }
    /**
     * Touches only key 4 of the extra group; the other extra storages are left unchanged.
     */
    public void saveMidToExtraSource4(MidEntity entity) {
        getExtraSources();
        MidStorage storage =extraSources.get(4);
        if(null!=storage)
            storage.writeEntity(entity);
    }
    /**
     * Same steps as saveMidWithProvider, but it writes to the main group and publishes through
     * Util.insertMid2OldProvider.
     */
    public void saveMidToOldProvider(MidEntity entity, boolean check) {
        if (entity.getTimestamps() <= 0) {
            entity.setTimestamps(System.currentTimeMillis());
        }
        Map<Integer, MidStorage> map = this.sources;
        for (Map.Entry<Integer, MidStorage> entry : map.entrySet()) {
            MidStorage storage = entry.getValue();
            storage.writeEntity(entity);
        }
        if (check) {
            if (null == appContext) {
                return;
            }
            Util.insertMid2OldProvider(appContext, appContext.getPackageName(), entity.toString());
        }
    }

    public MidEntity getMidFromExtra(){
        return queryMid(4,this.getExtraSources());
    }

    public void saveMidToExtraOneAndTwo(MidEntity entity){
        getExtraSources();
        MidStorage storage =extraSources.get(1);
        if(null!=storage)
            storage.writeEntity(entity);
        storage =extraSources.get(2);
        if(null!=storage)
            storage.writeEntity(entity);
    }

    public MidEntity getExtraMidByType1(){
        return queryMid(1,this.getExtraSources());
    }
    public void saveMidToSource4(MidEntity entity){
        MidStorage storage =sources.get(4);
        if(null!=storage)
            storage.writeEntity(entity);
    }

    public MidEntity getExtraMidByType2(){
        return queryMid(2,this.getExtraSources());
    }

    public void saveMidToOneAndTwo(MidEntity entity){
        MidStorage storage =sources.get(1);
        if(null!=storage)
            storage.writeEntity(entity);
        storage =sources.get(2);
        if(null!=storage)
            storage.writeEntity(entity);
    }

    /**
     * Returns a fixed default string when resolveMid throws or leaves currentMid null; the
     * Throwable is logged, not rethrown.
     */
    public String getCurrentMidString(){
        String result = u794.֏("Vw==", "ghodeyuk*8");
        try {
            resolveMid();
            if(null!=this.currentMid){
                return  this.currentMid.getMid();
            }
        } catch (Throwable t) {
            logger.error(u794.֏("FQ0OACgQETheSg4GCEQ=", "ghodeyuk*8")+t);
        }
        return result;
    }

    /**
     * Writes to every main storage and does not publish to any provider.
     */
    public void saveMidToAllSources(MidEntity entity){
        if(entity.getTimestamps()<=0){
            entity.setTimestamps(System.currentTimeMillis());
        }
        Map<Integer, MidStorage> map = this.sources;
        for (Map.Entry<Integer, MidStorage> entry : map.entrySet()) {
            MidStorage storage = entry.getValue();
            storage.writeEntity(entity);
        }
    }

    /**
     * Each stage runs only while currentMid is still invalid: main key 4, fallback key 4, other
     * apps, main keys 4, 1, 2, then fallback keys 1, 2, 4. A stage's result is kept even when it
     * is invalid, so later stages overwrite it.
     */
    public MidEntity resolveMid(){
        if (!Util.isMidValid(this.currentMid)) {
            List<Integer> sourcePriority = Arrays.asList(4);
            logger.debug(u794.֏("FQ0OAEUNHQ4KVgIfTwsLHA==", "ghodeyuk*8"));
            // Cheapest lookup first: a single storage of the main group.
            this.currentMid = queryMidFromSources(new ArrayList<Integer>(sourcePriority), this.sources);
        }
        if (!Util.isMidValid(this.currentMid)) {
            logger.debug(u794.֏("CwcOAEUfBwRHGBMACkQKFRFLRVYC", "ghodeyuk*8"));
            List<Integer> fallbackPriority = Arrays.asList(4);
            MidEntity fallbackMid = queryMidFromSources(new ArrayList<Integer>(fallbackPriority),
                    this.getFallbackSources());
            if (Util.isMidValid(fallbackMid)) {
                logger.info(u794.֏("BAcfHUUWGQ8KVQ4MVQ==", "ghodeyuk*8")+fallbackMid.getMid()+u794.֏("RxwARAscAktcXRUbBgsLVw==", "ghodeyuk*8"));
                this.currentMid = fallbackMid;
                // Copying the fallback hit into the main group lets stage one find it on later
                // calls.
                saveMidToAllSources(this.currentMid);
            }
        }
        if(!Util.isMidValid(this.currentMid)){
            logger.debug(u794.֏("Fh0KFhxZGh9CXRVIDhQV", "ghodeyuk*8"));
            // When several apps hold valid entities, map iteration order decides which one wins.
            // This stage does not write its result back to any storage.
            Map<String,MidEntity> allMids =Util.getMidsByApps(appContext,2);
            if(null!=allMids&&allMids.size()>0){
                Iterator<Map.Entry<String,MidEntity>> iterator=allMids.entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry<String,MidEntity> item=iterator.next();
                    MidEntity midEntity =item.getValue();
                    if(null!=midEntity&&midEntity.isMidValid()){
                        currentMid=midEntity;
                        break;
                    }
                }
            }
        }
        if (!Util.isMidValid(this.currentMid)) {
            List<Integer> sourcePriority = Arrays.asList(4, 1, 2);
            logger.debug(u794.֏("FQ0OAEUNHQ4KVgIfTwsLHA==", "ghodeyuk*8"));
            // Widens the main-group search to keys 1 and 2 after key 4 and the other apps found
            // nothing.
            this.currentMid = queryMidFromSources(new ArrayList<Integer>(sourcePriority), this.sources);
        }
        if (!Util.isMidValid(this.currentMid)) {
            logger.debug(u794.֏("CwcOAEUfBwRHGBMACkQKFRFLRVYC", "ghodeyuk*8"));
            // The fallback order here starts at key 1, while the earlier fallback stage tried only
            // key 4.
            List<Integer> fallbackPriority = Arrays.asList(1, 2, 4);
            MidEntity fallbackMid = queryMidFromSources(new ArrayList<Integer>(fallbackPriority),
                    this.getFallbackSources());
            if (Util.isMidValid(fallbackMid)) {
                logger.info(u794.֏("BAcfHUUWGQ8KVQ4MVQ==", "ghodeyuk*8")+fallbackMid.getMid()+u794.֏("RxwARAscAktcXRUbBgsLVw==", "ghodeyuk*8"));
                this.currentMid = fallbackMid;
                saveMidToAllSources(this.currentMid);
            }
        }
        // on the first call, make sure source 4 holds the resolved mid
        if (firstCall) {
            logger.debug(u794.֏("AQEdFxErEApO", "ghodeyuk*8"));
            MidEntity midEntity =getMidByType4();
            if(null==midEntity||!midEntity.isMidValid()){
                saveMidToSource4(this.currentMid);
            }
            // Cleared whether or not a write happened, so later calls skip the check.
            firstCall = false;
        }
        if(null!=this.currentMid){
            return this.currentMid;
        }
        // Callers always get a non-null entity, which is empty when every stage failed.
        return new MidEntity();
    }

    /**
     * Writes to the fallback group built with 0, not the extra group built with 1000001.
     */
    public void saveMidToExtraSources(MidEntity entity) {
        if (entity.getTimestamps() <= 0) {
            entity.setTimestamps(System.currentTimeMillis());
        }
        Map<Integer, MidStorage> map = this.getFallbackSources();
        for (Map.Entry<Integer, MidStorage> entry : map.entrySet()) {
            MidStorage storage = entry.getValue();
            storage.writeEntity(entity);
        }
    }

    /**
     * These single-key readers return raw entities from the main group without checking validity.
     */
    public MidEntity getMidByType4() {
        return queryMid(4,this.sources);
    }
    public MidEntity getMidByType1() {
        return queryMid(1,this.sources);
    }
    public MidEntity getMidByType2() {
        return queryMid(2,this.sources);
    }

    /**
     * Reads key 1 and then key 4; key 2 is never consulted for records.
     */
    public SyncRecord getRecordByDefault() {
        return this.getRecordByPriority(Arrays.asList(1, 4));
    }
}
