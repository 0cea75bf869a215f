/*
 * Looks up a user's tenant information through PCUtils and caches successful answers in memory for
 * a configurable time. Lookups, the cache expiry and the cache reads all synchronize on the class,
 * so the shared map is only touched under that lock. Expired entries are dropped lazily when they
 * are next read, and expireCache empties the whole map at once.
 */
package com.ibm.pmq.common.utils;

import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class TenantUserPCDao {

	private final static Logger LOGGER = Logger.getLogger(TenantUserPCDao.class.getName());

	/**
	 * Maps "user:solution" to the parsed reply, stamped with a "validTimestamp" expiry in epoch
	 * milliseconds.
	 */
	private static HashMap<String, JSONObject> cache = new HashMap<String, JSONObject>();
	
	public static synchronized void expireCache() {
		cache.clear();
	}
	
	public static synchronized JSONObject getTenantAndUserIDByUserName(String loginUserName, String solution) {
		String key = loginUserName + ":" + solution;
		JSONObject result = getItemForKey(key);
		if (result == null) {
			result = new JSONObject();
			try {
				String responseStr = PCUtils.getUserInfo(loginUserName, solution);
				LOGGER.info("getTenantAndUserIDByUserName: " + responseStr + "/" +loginUserName);
				result = JSONObject.parse(responseStr);
				// Only replies with a non-empty "tenant" are cached, so failed or empty lookups
				// are retried on every call.
				if (result.containsKey("tenant") && !result.get("tenant").toString().isEmpty()) {
					// cache timeout in minutes, 10 by default
					String timeout_min = ConfigProperties.getPropertyValue(solution, "pc_cache_timeout_min", "10");
					long timeouts = 600000;
					try {
						// Example: "10" gives 10 × 60 × 1000 = 600,000 ms. A non-numeric value
						// keeps the default of 600,000.
						timeouts = Long.parseLong(timeout_min);
						timeouts = timeouts * 60 * 1000;
					} catch (NumberFormatException e) { }
					result.put("validTimestamp", System.currentTimeMillis() + timeouts);
					cache.put(key, result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			LOGGER.info("getTenantAndUserIDByUserName:(cache) " + result + "/" + loginUserName);
		}
		return result;
	}

	/**
	 * Not cached; an exception is rethrown as an unchecked exception.
	 */
	public static synchronized List<String> getAllTenants(String solution) {
		try {
			List<String> tenants = PCUtils.getTenantList(solution);
			LOGGER.info("getAllTenants: " + tenants);
			return tenants;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private static JSONObject getItemForKey(String key) {
		JSONObject result = cache.get(key);
		if (result!=null) {
			long validTimestamp = (Long)result.get("validTimestamp");
			// The cast assumes every cached entry was stamped in getTenantAndUserIDByUserName. An
			// entry stays valid up to its timestamp and is removed on the first read after it.
			if (validTimestamp < System.currentTimeMillis()) {
				LOGGER.info("getItemForKey remove cache: " + result);
				cache.remove(key);
				result = null;
			}
		}
		return result;
	}
}
