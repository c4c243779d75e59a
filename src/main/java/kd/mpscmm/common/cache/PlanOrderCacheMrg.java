/*
 * Keeps plan order status data in one shared distributed cache region and groups the entries by
 * type strings that end with the current tenant id. That keeps the drop, batch-update and split
 * statuses of different tenants apart. Callers build a type with a getType4 method, then read,
 * write or remove keys under it, and every write expires after the shared timeout. A key holds
 * either real data or only the DATA_LOADED marker, and isData and isLoaded tell the two apart.
 */
package kd.mpscmm.common.cache;

import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;

public class PlanOrderCacheMrg {
	
	private PlanOrderCacheMrg() {
	
	}
	
	private static final String PLAN_ORDER_REGION = "PLAN_ORDER";
	

	/**
	 * Created once when the class loads and shared by every caller; all types and keys below live
	 * in the PLAN_ORDER region.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache(PLAN_ORDER_REGION);
	
	private static final String PLAN_ORDER = "PLAN_ORDER_";
	
	public static final String DATA_PLAN_ORDER_DROPSTATUS = "PLAN_ORDER_DROPSTATUS";

	public static final String DATA_PLAN_ORDER_BATCHUPDATASTATUS = "PLAN_ORDER_BATCHUPDATASTATUS";
	
	public static final String DATA_PLAN_ORDER_SPLITSTATUS = "PLAN_ORDER_SPLITSTATUS";
	
	public static final String DATA_LOADED = "DATA_LOADED";
	
	/**
	 * Expiry passed to every put; setTimeout changes it for all later writes in this class loader,
	 * not for entries already stored.
	 */
	private static int timeout = 600;
	
	/**
     * 取当前租户，为空时抛出异常
     *
     */
    private static String getAcctId() {
        String acctId = CacheKeyUtil.getAcctId();
        // Null and empty tenant ids are rejected, so no type string is ever built with a blank
        // tenant suffix.
        if(acctId == null || acctId.length() == 0) {
        	throw new KDBizException(ResManager.loadKDString("当前租户为空。", "PlanOrderCacheMrg_0", "mpscmm-msplan-common", new Object[0]));
        }
        return acctId;
    }
	
	public static LocalMemoryCache getLocalCtrlCache() {
		CacheConfigInfo info  = new CacheConfigInfo();
	    // The local cache has its own fixed expiry and size limit, so setTimeout does not affect
	    // it.
	    info.setTimeout(600);
	    info.setMaxMemSize(10000);
	    // Keyed by tenant id and region, so each tenant gets its own local cache.
	    return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(getAcctId(), PLAN_ORDER_REGION, info);
	}

	public static void clearCache(String type) {
		cache.removeType(type);
		
	}

	public static void clearCaches(String type,String[] keys) {
		cache.remove(type, keys);
	}
	
	public static void clearCache(String type,String key) {
		cache.remove(type, key);
	}

	public static void clearCacheWithPrefix(String type,String keyPrefix) {
		// Keys are listed once and then removed one by one; a key added under the prefix after the
		// listing stays in the cache.
		List<String> keyList = cache.getKeysWithPrefix(type, keyPrefix);
		for (String key :keyList) {
			cache.remove(type, key);
		}
	}
	
	public static String getCache(String type,String key) {
		Object object = cache.get(type, key);
		return (String) object;
	}

	public static void putCache(String type,String key,String value) {
		cache.put(type, key, value, getTimeout());
	}
	
	public static void putCache(String type,Map<String,String> values) {
		cache.put(type, values, getTimeout());
	}
	
	public static Map<String, String> getCache(String type) {
		return cache.getAll(type);
	}
	
	public static void loaded(String type,String key) {
		// Marks a key as loaded but holding no data, so a later getCache returns DATA_LOADED and
		// isData reports false.
		cache.put(type, key, DATA_LOADED, getTimeout());
	}
	
	public static boolean isData(String value) {
		// Example: null or "" gives false, "DATA_LOADED" gives false, and any other text gives
		// true.
		if(value==null || value.length()==0) {
			return false;
		}
		return !DATA_LOADED.equals(value);
	}
	
	public static boolean isLoaded(String value) {
		// True for the marker and for real data alike; only a missing or empty value counts as not
		// loaded.
		return value!=null && value.length()!=0;
	}
	
	public static String getType4PlanOrderDropStatus() {
		// Gives PLAN_ORDER_DROPSTATUS_ followed by the tenant id, or throws when no tenant is set.
		return DATA_PLAN_ORDER_DROPSTATUS+"_"+getAcctId();
	}

	public static String getType4PlanOrderBatchUpdataStatus() {
		return DATA_PLAN_ORDER_BATCHUPDATASTATUS+"_"+getAcctId();
	}
	
	public static String getType4PlanOrderSplitStatus(){
		return DATA_PLAN_ORDER_SPLITSTATUS+"_"+getAcctId();
	}
	
	public static int getTimeout() {
		return timeout;
	}

	public static void setTimeout(int timeout) {
		PlanOrderCacheMrg.timeout = timeout;
	}
	
}
