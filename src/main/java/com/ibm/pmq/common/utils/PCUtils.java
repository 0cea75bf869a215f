/*
 * Calls a provisioning console with HTTP POST requests that carry a JSON body. They fetch user
 * info, a user's solutions, a solution's tenant list or a user's API key, and they modify user
 * metadata. Every call reads the solution's billing_apikey from SysPropConfiguration and sends it
 * in an APIKEY header. The endpoint URL comes from PCUtilsHelper or from rewriting the billing_url
 * path inline. For URLs containing https, PCUtilsHelper.disableSslVerification first replaces the
 * JVM-wide default SSL socket factory. Most methods read the error stream on non-2xx codes, and
 * each disconnects the connection in finally.
 */
package com.ibm.pmq.common.utils;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class PCUtils {

	/**
	 * Shared by every method as the source class name in entering and exiting log records.
	 */
	static String className = PCUtils.class.getName();
	static Logger logger = Logger.getLogger(className);

    /*
     * This util function gets the info of the given user in the given solution.
     */
	public static String getUserInfo(String username, String solution) {
		// Returns the console's response body, whether success or error, as one string; null when
		// the helper yields no URL or an IOException occurs.
		String methodName = "getUserInfo";
		if(logger.isLoggable(Level.FINER)) {
			logger.entering(className, methodName, new String[] {username, solution});
		}

		String responseString = null;

		HttpURLConnection httpConnection = null;
		BufferedReader br = null;

		SysPropConfiguration spc = SysPropConfiguration.getInstance();
		String apiKey = spc.getValue(solution, "billing_apikey", "");
		// The helper returns null when billing_url is empty for this solution, which leads to the
		// severe log at the end instead of a request.
		String consoleURL = PCUtilsHelper.getInstance().getGetUserInfoURL(solution);
		if(consoleURL != null){
			try {
				if(logger.isLoggable(Level.FINER)) {
					logger.finer("getInfoByUserSolution url:" + consoleURL);
				}

				URL url = new URL(consoleURL);
		    // The branch tests whether the URL text contains https anywhere, not only its scheme,
		    // and installs a new default socket factory that applies to every HttpsURLConnection
		    // created afterwards in the JVM.
		    if (consoleURL.contains("https")) {
		    	PCUtilsHelper.disableSslVerification();
		    	httpConnection = (HttpsURLConnection) url.openConnection();
		    } else {
		    	httpConnection = (HttpURLConnection) url.openConnection();
		    }

				// Output must be enabled before getOutputStream is called, or writing the JSON
				// body fails with a ProtocolException.
				httpConnection.setDoOutput(true);
				httpConnection.setDoInput(true);
				httpConnection.setRequestMethod("POST");  //$NON-NLS-1$
				httpConnection.setUseCaches(false);
				httpConnection.setInstanceFollowRedirects(true);

				httpConnection.setRequestProperty("Content-Type", "application/json");
				httpConnection.setRequestProperty("APIKEY", apiKey);

				JSONObject requestObject = new JSONObject();
				requestObject.put("userName", username);
				requestObject.put("solution", solution);

				// Write the request input data
				OutputStreamWriter wr = new OutputStreamWriter(httpConnection.getOutputStream());

				wr.write(requestObject.toString());
				wr.flush();
              // 200 - 299, Success:
				int status = httpConnection.getResponseCode();
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("response status: " + status);
				}
		    // getResponseCode sends the written body and reads the status, so it must follow the
		    // write. A 2xx code reads the normal stream and anything else reads the error stream.
		    // errorStreamOf turns a missing error body into an empty stream, giving an empty
		    // result string.
		    if (200 <= httpConnection.getResponseCode() && httpConnection.getResponseCode() <= 299) {
		    	br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
		    } else {
		    	br = new BufferedReader(new InputStreamReader(errorStreamOf(httpConnection)));
              }

				StringBuffer sb = new StringBuffer();
				String inputLine = ""; //$NON-NLS-1$

				// readLine strips line terminators, so a multi-line body comes back joined with no
				// separators.
				while ((inputLine = br.readLine()) != null) {
					sb.append(inputLine);
				}
				responseString = sb.toString();
				// Unlike getSolutions, the full response is logged at INFO whatever the FINER
				// setting.
				logger.info("Console response result: " + responseString);
			} catch (IOException e) {
				// Only the message is logged and responseString stays null, so callers get null
				// for network failures but a body string for HTTP error statuses.
				logger.severe(e.getMessage());
			} finally {
				// Runs on success and on IOException: the connection is disconnected first, then
				// the reader is closed, with close errors only logged.
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						logger.severe(e.getMessage());
					}
				}
			}
		} else {
			logger.severe("billing_url is not configured in sysprop.json");
		}
		if(logger.isLoggable(Level.FINER)) {
			logger.exiting(className, methodName);
		}


		return responseString;

	}

    /*
     * This util function gets all the solutions subscribed by the given user.
     */
	public static String getSolutions(String username, String solution) {
		// Same request flow as getUserInfo, except the JSON body carries only userName. The
		// solution argument selects the URL and billing_apikey. Returns the body text, or null
		// when no URL is configured or an IOException occurs.
		String methodName = "getSolutions";

		String responseString = null;

		HttpURLConnection httpConnection = null;
		BufferedReader br = null;

		SysPropConfiguration spc = SysPropConfiguration.getInstance();

		String consoleURL = PCUtilsHelper.getInstance().getGetSolutionsURL(solution);
		String apiKey = spc.getValue(solution, "billing_apikey", "");

		if(consoleURL != null){
			try {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("getSolutionsByUser url:" + consoleURL);
				}

				URL url = new URL(consoleURL);
		    if (consoleURL.contains("https")) {
		    	PCUtilsHelper.disableSslVerification();
		    	httpConnection = (HttpsURLConnection) url.openConnection();
		    } else {
		    	httpConnection = (HttpURLConnection) url.openConnection();
		    }

				httpConnection.setDoOutput(true);
				httpConnection.setDoInput(true);
				httpConnection.setRequestMethod("POST");  //$NON-NLS-1$
				httpConnection.setUseCaches(false);
				httpConnection.setInstanceFollowRedirects(true);

				httpConnection.setRequestProperty("Content-Type", "application/json");
				httpConnection.setRequestProperty("APIKEY", apiKey);
				JSONObject requestObject = new JSONObject();
				requestObject.put("userName", username);

				// Write the request input data
				OutputStreamWriter wr = new OutputStreamWriter(httpConnection.getOutputStream());

				wr.write(requestObject.toString());
				wr.flush();
              // 200 - 299, Success:
				int status = httpConnection.getResponseCode();
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("response status: " + status);
				}
		    if (200 <= httpConnection.getResponseCode() && httpConnection.getResponseCode() <= 299) {
		    	br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
		    } else {
		    	br = new BufferedReader(new InputStreamReader(errorStreamOf(httpConnection)));
              }

				StringBuffer sb = new StringBuffer();
				String inputLine = ""; //$NON-NLS-1$

				while ((inputLine = br.readLine()) != null) {
					sb.append(inputLine);
				}
				responseString = sb.toString();
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Console response result: " + responseString);
				}

			} catch (IOException e) {
				logger.severe(e.getMessage());
			} finally {
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						logger.severe(e.getMessage());
					}
				}
			}
		} else {
			logger.severe("billing_url is not configured in sysprop.json");
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, methodName);
		}

		return responseString;
	}

	/*
	 * This util function gets tenant id list
	 */
	public static List<String> getTenantList(String solution) {
		// Returns the tenants array of the console response as strings. On IOException the stack
		// trace is printed and an empty list is returned.
		String methodName = "getTenantList";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, methodName, solution);
		}
		List<String> tenantLst = new ArrayList<String>();
		SysPropConfiguration spc = SysPropConfiguration.getInstance();
		String consoleURL = PCUtilsHelper.getInstance().getGetTenantListURL(solution);
		String apiKey = spc.getValue(solution, "billing_apikey", "");
		HttpURLConnection httpConnection = null;
		String ret = "";
		// Built by concatenation: for solution X the body is {"solutionType":"X"}.
		String postData = "{\"solutionType\":\""+ solution +"\"}";
		try {
			URL url = new URL(consoleURL);
			OutputStreamWriter out = null;
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("PC service to getTenantsBySolution:" + url);
			}
	    if (consoleURL.contains("https")) {
	    	PCUtilsHelper.disableSslVerification();
	    	httpConnection = (HttpsURLConnection) url.openConnection();
	    } else {
	    	httpConnection = (HttpURLConnection) url.openConnection();
	    }
			httpConnection.setDoOutput(true);
			httpConnection.setDoInput(true);
			httpConnection.setRequestMethod("POST");
			httpConnection.setUseCaches(false);
			httpConnection.setInstanceFollowRedirects(true);
			httpConnection.setRequestProperty("Content-Length", String.valueOf(postData.length()));
			httpConnection.setRequestProperty("Content-Type", "application/json");
			httpConnection.setRequestProperty("APIKEY", apiKey);
			// All request properties are set before connect, because they cannot be changed once
			// the connection is open.
			httpConnection.connect();
			out = new OutputStreamWriter(httpConnection.getOutputStream());
			out.write(postData);
			out.flush();
			// Closing the writer completes the body before the response is requested.
			out.close();
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("POST:" + postData);
			}

			// There is no status check here. For a 4xx or 5xx status, getInputStream throws
			// IOException, which is caught below, so the method returns an empty list.
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));

			StringBuffer sb = new StringBuffer("");
			int length = 0;
			char[] charBuffer = new char[100];

			while( (length=reader.read(charBuffer)) != -1) {
				// The buffer keeps characters from earlier reads, so only the first length
				// characters are taken. For example, after a 100-char read and then a 30-char
				// read, positions 30 to 99 still hold old data and are cut off.
				String lines = String.valueOf(charBuffer).substring(0,length);
				sb.append(lines);
			}
			String result = sb.toString();
			reader.close();

			if (logger.isLoggable(Level.FINER)) {
				logger.finer("POST response:" + result);
			}

			// Expects a body such as {"tenants":["t1","t2"]}, which yields the list [t1, t2]. Each
			// element is cast to String, so a non-string element throws ClassCastException.
			JSONObject tenantsJSON = JSONObject.parse(result);

			JSONArray tenantsArr = (JSONArray) tenantsJSON.get("tenants");

			for (Object tenant : tenantsArr ) {
				tenantLst.add((String)tenant);
			}
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, methodName);
		}
		return tenantLst;
	}

	/*
	 * This util function gets the apikey assigned to user/tenant in the specified solution.
	 */
	public static String getUserAPIKEY(String username, String solution) {
		// Never returns null. It returns the first non-null key, or throws RuntimeException on an
		// empty billing_url, an I/O failure, a non-2xx status or a response with no usable key.
		// The entering trace records only the solution.
		String methodName = "getUserAPIKEY";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, methodName, new String[] { solution });
		}

		String responseString = null;

		HttpURLConnection httpConnection = null;

		SysPropConfiguration spc = SysPropConfiguration.getInstance();
		String billingURL = spc.getValue(solution, "billing_url", "");
		String apiKey = spc.getValue(solution, "billing_apikey", "");
		
		String foundkey = "";
		if(!billingURL.isEmpty()){
			try {
				// The URL is derived inline from billing_url: one ending in
				// /rest/billings/dailyupdate?appID=7 becomes one ending in
				// /api/rest/users/apikeys?appId=7.
				String consoleURL = billingURL.replace("/rest/billings/dailyupdate",
						"/api/rest/users/apikeys").replace("appID=",
								"appId=");
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("getUserAPIKEY url:" + consoleURL);
				}

				URL url = new URL(consoleURL);
				if (consoleURL.contains("https")) {
					PCUtilsHelper.disableSslVerification();
					httpConnection = (HttpsURLConnection) url.openConnection();
				} else {
					httpConnection = (HttpURLConnection) url.openConnection();
				}

				httpConnection.setDoOutput(true);
				httpConnection.setDoInput(true);
				httpConnection.setRequestMethod("POST"); // $NON-NLS-1$
				httpConnection.setUseCaches(false);
				httpConnection.setInstanceFollowRedirects(true);

				httpConnection.setRequestProperty("Content-Type", "application/json");
				httpConnection.setRequestProperty("APIKEY", apiKey);

				JSONObject requestObject = new JSONObject();
				requestObject.put("userName", username);
				requestObject.put("solution", solution);

				// Write the request input data
				OutputStreamWriter wr = new OutputStreamWriter(httpConnection.getOutputStream());

				wr.write(requestObject.toString());
				wr.flush();
				// 200 - 299, Success:
				int status = httpConnection.getResponseCode();
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("response status: " + status);
				}
				BufferedReader br=null;
				boolean success = false;
				if (200 <= httpConnection.getResponseCode() && httpConnection.getResponseCode() <= 299) {
					br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
					success = true;
				} else {
					br = new BufferedReader(new InputStreamReader(errorStreamOf(httpConnection)));
					success = false;
				}

				StringBuffer sb = new StringBuffer();
				String inputLine = ""; //$NON-NLS-1$

				while ((inputLine = br.readLine()) != null) {
					sb.append(inputLine);
				}
				responseString = sb.toString();
				// the response carries API keys, so its content is not logged
				logger.info("Console response received.");

				// The body is read before the status is acted on, so a non-2xx response becomes
				// the exception message and never reaches JSON parsing.
				if(!success) {
					throw new RuntimeException(responseString);
				}
				
				// A null parse result and a missing apikeys array both end in the same Invalid
				// response exception.
				JSONObject apikeyObj = JSONObject.parse(responseString);
				if (apikeyObj == null) {
					throw new RuntimeException("Invalid response from Provision Console service: " + responseString);
				} else {
					JSONArray apikeys = (JSONArray)apikeyObj.get("apikeys");
					if (apikeys == null) {
						throw new RuntimeException("Invalid response from Provision Console service: " + responseString);
					} else {
						// Takes the first entry whose key is non-null:
						// [{"name":"a"},{"key":"k1"},{"key":"k2"}] gives k1. An empty-string key
						// also stops the loop, leaving foundkey empty, so No valid APIKEY is
						// thrown.
						for (int i=0;i<apikeys.size();i++) {
							JSONObject oneapikey = (JSONObject)apikeys.get(i);
							String key = (String)oneapikey.get("key");
							if (key==null) {
								continue;
							}
							foundkey = key;
							break;
						}
						if (foundkey.isEmpty()) {
							throw new RuntimeException("No valid APIKEY.");
						}
					}
				}
				
				
				
			} catch (IOException e) {
				// IOException is logged and rethrown unchecked with the same message.
				// RuntimeExceptions from the checks above pass through this catch, and finally
				// still disconnects.
				logger.severe(e.getMessage());
				throw new RuntimeException(e.getMessage());
			} finally {
				if (httpConnection != null) {
					httpConnection.disconnect();
				}

			}
			// The exiting trace is skipped whenever an exception leaves the try block.
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(className, methodName);
			}
			
			return foundkey;
		} else {
			String errMsg = "billing_url is not configured in sysprop.json";
			logger.severe(errMsg);
			throw new RuntimeException(errMsg);
		}


	}

	/*
	 * This util function modifies the user metaData
	 */
	public static String modifyUser(String username, String solution, String metadata) {
		// Returns the 2xx response body, or null when billing_url is empty or an IOException
		// occurs. A non-2xx status throws RuntimeException.
		String methodName = "modifyUser";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, methodName, new String[] { solution });
		}

		String responseString = null;

		HttpURLConnection httpConnection = null;

		SysPropConfiguration spc = SysPropConfiguration.getInstance();
		String modifyURL = spc.getValue(solution, "billing_url", "");
		String apiKey = spc.getValue(solution, "billing_apikey", "");
		if(!modifyURL.isEmpty()){
			try {
				// Same path rewrite as getUserAPIKEY, but to /api/rest/users/modifyUser.
				String consoleURL = modifyURL.replace("/rest/billings/dailyupdate",
						"/api/rest/users/modifyUser").replace("appID=",
								"appId=");
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("modifyUser url:" + consoleURL);
				}

				URL url = new URL(consoleURL);
				if (consoleURL.contains("https")) {
					PCUtilsHelper.disableSslVerification();
					httpConnection = (HttpsURLConnection) url.openConnection();
				} else {
					httpConnection = (HttpURLConnection) url.openConnection();
				}

				httpConnection.setDoOutput(true);
				httpConnection.setDoInput(true);
				httpConnection.setRequestMethod("POST"); // $NON-NLS-1$
				httpConnection.setUseCaches(false);
				httpConnection.setInstanceFollowRedirects(true);

				httpConnection.setRequestProperty("Content-Type", "application/json");
				httpConnection.setRequestProperty("APIKEY", apiKey);

				JSONObject requestObject = new JSONObject();
				requestObject.put("userName", username);
				// metadata is stored as a JSON string value, so structured metadata is sent quoted
				// and escaped inside the body, not as a nested object.
				requestObject.put("metaData", metadata);

				// Write the request input data
				OutputStreamWriter wr = new OutputStreamWriter(httpConnection.getOutputStream());

				wr.write(requestObject.toString());
				wr.flush();
				// The writer is closed here, before getResponseCode, so the body is complete when
				// the request is sent.
				wr.close();
				// 200 - 299, Success:
				int status = httpConnection.getResponseCode();
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("response status: " + status);
				}
				if (200 <= httpConnection.getResponseCode() && httpConnection.getResponseCode() <= 299) {
					// readInputStream closes the stream it reads, so no reader is tracked in
					// finally.
					responseString = readInputStream(httpConnection.getInputStream());
				} else {
					responseString = readInputStream(errorStreamOf(httpConnection));
					// This RuntimeException is not caught by the IOException handler. It leaves
					// the method with a message such as 404:<body> after finally disconnects.
					throw new RuntimeException(String.valueOf(httpConnection.getResponseCode()) + ":" + responseString);
				}

				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Console response result: " + responseString);
				}
			} catch (IOException e) {
				logger.severe(e.getMessage());
			} finally {
				if (httpConnection != null) {
					httpConnection.disconnect();
				}

			}
		} else {
			logger.severe("modify_url is not configured in sysprop.json");
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, methodName);
		}

		return responseString;
	}
	
	/**
	 * The connection's error stream, or an empty stream when the server sent no body.
	 */
	private static InputStream errorStreamOf(HttpURLConnection httpConnection) {
		InputStream errorStream = httpConnection.getErrorStream();
		return errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]);
	}

	/**
	 * Reads the whole stream as text in the platform default charset, in chunks of up to 8192
	 * chars. Both reader and stream are closed even on failure. A read error is logged and
	 * rethrown, while a close error is only logged. An empty stream yields the empty string.
	 */
	public static String readInputStream(InputStream  is) throws IOException {
		BufferedReader reader = null;
		String result = "";

		try {
			reader = new BufferedReader(new InputStreamReader(is));

			StringBuilder builder = new StringBuilder();
			int read = 0;
			char[] buffer = new char[8192];

			// With a non-empty buffer, read blocks until data arrives and returns -1 only at end
			// of stream, which ends the loop.
			while ( (read = reader.read(buffer, 0, buffer.length)) > 0 )
			{
				builder.append(buffer, 0, read);
			}

			result = builder.toString();
		} catch (IOException e) {
			logger.severe(e.getMessage());
			throw e;
		}  finally {
			try {
		        if (reader != null) { 
		        	reader.close();
		        }
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				logger.severe(e.getMessage());
			}
		}

		return result;
	}
	
	

}
