/*
 * Builds console endpoint URLs by rewriting a solution's billing_url from SysPropConfiguration,
 * and installs a TLSv1.2 default socket factory for HTTPS connections. Each getter caches its URL
 * in an instance field once built. Because getInstance returns a new object on every call, the
 * cache lasts only while the caller keeps that instance.
 */
package com.ibm.pmq.common.utils;

import com.ibm.ife.configuration.SysPropConfiguration;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class PCUtilsHelper {

	static String className = PCUtilsHelper.class.getName();
	static Logger logger = Logger.getLogger(className);

	private PCUtilsHelper() {
	}

	/**
	 * Not a singleton: each call returns a fresh instance with empty URL caches.
	 */
	public static PCUtilsHelper getInstance() {
		return new PCUtilsHelper();
	}

	// getUserInfo URL, built on first use
	private String getUserInfoURL = null;
	/**
	 * Once set, the cached URL is returned for any later solution on this instance. An empty
	 * billing_url leaves the field null, so the next call reads the configuration again. One
	 * ending in /rest/billings/dailyupdate?appID=7 becomes
	 * /api/rest/users/getInfoByUserSolution?appId=7.
	 */
	public String getGetUserInfoURL(String solution) {
		if(getUserInfoURL == null) {
			SysPropConfiguration spc = SysPropConfiguration.getInstance();
			String billingURL = spc.getValue(solution, "billing_url", "");
			logger.info("getUserInfo billingURL: " + billingURL);
			
			if(!billingURL.isEmpty()){
				try {		
					getUserInfoURL = billingURL.replace("/rest/billings/dailyupdate", "/api/rest/users/getInfoByUserSolution").replace("appID=", "appId=");      		
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return getUserInfoURL;
	}

	// getSolutions URL, built on first use
	private String getSolutionsURL = null;
	/**
	 * Same lookup, rewrite and caching as getGetUserInfoURL, targeting
	 * /api/rest/users/getSolutionsByUser.
	 */
	public String getGetSolutionsURL(String solution) {
		if(getSolutionsURL == null) {
			SysPropConfiguration spc = SysPropConfiguration.getInstance();
			String billingURL = spc.getValue(solution, "billing_url", "");
			logger.info("getGetSolutionsURL billingURL: " + billingURL);
			
			if(!billingURL.isEmpty()){
				try {		
					getSolutionsURL = billingURL.replace("/rest/billings/dailyupdate", "/api/rest/users/getSolutionsByUser").replace("appID=", "appId=");      		
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return getSolutionsURL;
	}

	// getTenantList URL, built on first use
	private String getTenantListURL = null;
	/**
	 * Same lookup, rewrite and caching, targeting /api/rest/tenants/getTenantsBySolution.
	 */
	public String getGetTenantListURL(String solution) {
		if(getTenantListURL == null) {
			SysPropConfiguration spc = SysPropConfiguration.getInstance();
			String billingURL = spc.getValue(solution, "billing_url", "");
			logger.info("getGetTenantListURL billingURL: " + billingURL);
    		
	        if(!billingURL.isEmpty()){
	    		try {		
	    			getTenantListURL = billingURL.replace("/rest/billings/dailyupdate", "/api/rest/tenants/getTenantsBySolution").replace("appID=", "appId=");      		
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
			}
		}
		return getTenantListURL;
	}

	/**
	 * Builds a new TLSv1.2 context on every call and makes its factory the default for
	 * HttpsURLConnection instances created afterwards. If TLSv1.2 is unavailable or init fails,
	 * the error is logged and the previous default stays in place.
	 */
	public static void disableSslVerification() {
		try {
			// Use the platform's default trust managers and host name verification
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
			logger.severe(e.getMessage());
		} catch (KeyManagementException e) {
			logger.severe(e.getMessage());
		}
	}

}
