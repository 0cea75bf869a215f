/*
 * Decides whether a REST caller is authenticated by one of two routes and returns the verdict as a
 * JSON object with a result field plus either Username or an errorMsg code. When an API key is
 * given, the console address is cut out of the solution's billing_url setting, and the key is
 * posted with the user name to the console's userNameLogin endpoint. Otherwise a Basic
 * Authorization header is decoded and the OpenID Connect client settings are read from the
 * server's server.xml. The user's password is then exchanged for an access token, which is checked
 * at the provider's introspect endpoint; both calls share the issuer URL and client credentials
 * resolved once per request.
 */
package com.ibm.pmq.common.utils;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.net.ssl.HttpsURLConnection;
import javax.servlet.ServletException;
import javax.ws.rs.core.UriBuilder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class APIAuthenticationUtil {

	private static Logger LOGGER = Logger.getLogger(APIAuthenticationUtil.class);
	/**
	 * Returns a new JSONObject whose result is "succeed with API" or "succeed with IBMid" on
	 * success and "fail" otherwise, with errorMsg holding a code; solutionName must be non-null
	 * because both routes lower-case it before any check.
	 */
	public static JSONObject authenticationValidation(String loginUserName,String apiKey,String authHeader,String solutionName) throws IOException, ServletException {
		String doApiCheckResponse = null;
		String appID = ""; 
		String consoleURL = "";
		JSONObject result = new JSONObject();

		// A non-empty apiKey selects the key route even when an Authorization header is also
		// present, and authHeader is then ignored.
		if(apiKey != null && !apiKey.isEmpty() ){// go with API	
			LOGGER.info("API Key authentication...");
			
			SysPropConfiguration spc = SysPropConfiguration.getInstance();
			// billing_url is read under the lower-cased solution name; an empty value falls to the
			// final else with code IOTM-E-0004.
			String billingURL = spc.getValue(solutionName.toLowerCase(),"billing_url","");
			if(!billingURL.isEmpty()){
				try{
					String[] billingURLParts = billingURL.split("appID=",2);
					consoleURL = billingURLParts[0];
					appID = billingURLParts[1];

					// Only the text before the first /rest is kept; later occurrences do not
					// matter.
					String[] consoleURLParts = consoleURL.split("/rest",2);
					consoleURL = consoleURLParts[0];

					LOGGER.info("ConsoleURL: "+consoleURL);
					LOGGER.info("appID: "+appID);
				}catch(Exception e){
					e.printStackTrace();
					LOGGER.error(e.getMessage(), e);
					result.put("result", "fail");
					result.put("errorMsg", "IOTM-E-0004");
					return result;
				}
				// appID is only checked for presence here; the console call below sends the
				// solution and user name, not appID.
				if(appID.isEmpty() || consoleURL.isEmpty()){
					LOGGER.error("appID or ConsoleURL missing from server.env");
					result.put("result", "fail");
					result.put("errorMsg", "IOTM-E-0004");
					return result;
				}

				// The key route requires an explicit user name, since the console check identifies
				// the user only through this parameter.
				if(loginUserName == null || loginUserName.isEmpty()){
					LOGGER.error("Missing Username Parameter on the Rest API");
					result.put("result", "fail");
					result.put("errorMsg", "IOTM-E-0006");
					return result;
				}
				doApiCheckResponse = doApiCheckUniversal(consoleURL, apiKey, loginUserName,solutionName);
				// A null reply means the helper skipped the call or hit an IOException, which
				// includes HTTP error statuses.
				if(doApiCheckResponse == null){
					LOGGER.error("Provisioning Console response is Null");
					result.put("result", "fail");
					result.put("errorMsg", "IOTM-E-0003");
					return result;
				}else if(doApiCheckResponse.contains("yes")){
					LOGGER.info("API Key Check Successful");
					result.put("result", "succeed with API");
					result.put("Username", loginUserName);
					return result;
				}else if(doApiCheckResponse.contains("no")){
					LOGGER.error("Invalid API Key");	
					result.put("result", "fail");
					result.put("errorMsg", "IOTM-E-0001");
					return result;
				}else{
					LOGGER.error("Console returned in Invalid Response");	
					result.put("result", "fail");
					result.put("errorMsg", "IOTM-E-0002");
					return result;
				}

			}else{
				LOGGER.error("billing_url is not configured in sysprop.json");
				result.put("result", "fail");
				result.put("errorMsg", "IOTM-E-0004");
				return result;
			}
		}else{ // go with credentials
			LOGGER.info("IBM ID authentication..");

			JSONObject userCredentials = null;
			try {
				// Throws when the header is missing, is not Basic, has no credential token or
				// lacks a colon; the outer catch turns that into IOTM-E-0005.
				userCredentials = credentialsWithBasicAuthentication(authHeader);

				// Null when the provider settings in server.xml are incomplete or could not be
				// read.
				String[] ibmID = getIBMIDdetailsFromXML();

				if(ibmID != null){					
					LOGGER.info("IBM-ID URL from server.xml: "+ibmID[0]);
					
					// A clientCredentials property in the solution's config overrides the
					// Authorization value; otherwise it is "Basic " followed by the Base64 client
					// id and secret from server.xml.
					String clientCredentials = ConfigProperties.getPropertyValue(solutionName.toLowerCase(),"clientCredentials","Basic "+ ibmID[1]);
					String token = getToken((String)userCredentials.get("user"),(String)userCredentials.get("password"),ibmID,clientCredentials);

					// A null token from getToken makes validateToken return false without a second
					// request, giving IOTM-E-0005.
					if(validateToken(token, ibmID,clientCredentials)){

						// The user name parameter is optional on this route; when given, it must
						// equal the decoded header user exactly, case included.
						if(loginUserName != null && !loginUserName.isEmpty()){
							if(!userCredentials.get("user").equals(loginUserName)){
								LOGGER.error("Username in parameter is different with the user in authentication credentials. ");
								result.put("result", "fail");
								result.put("errorMsg", "IOTM-E-0007");
								return result;	
							}														
						}
						result.put("result", "succeed with IBMid");
						result.put("Username", (String)userCredentials.get("user"));	
						return result;
					}else{
						LOGGER.error("Authentication with IBM ID failed");
						result.put("result", "fail");
						result.put("errorMsg", "IOTM-E-0005");
						return result;	
					}
				}else{
					LOGGER.error("Authentication with IBM ID failed");
					result.put("result", "fail");
					result.put("errorMsg", "IOTM-E-0005");
					return result;			
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				result.put("result", "fail");
				result.put("errorMsg", "IOTM-E-0005");
				return result;
			}
		}		
	}
	
	private static String doApiCheck(String consoleUrl, String apiKey, String appID){
		DefaultHttpClient httpclient = null;
		String responseString = null;

		try {
			UriBuilder builder = UriBuilder.fromPath(consoleUrl)
					.scheme("http")
					.queryParam("appID", appID)
					.path("/rest/auth/login");
			String uri = builder.build().toString();
			LOGGER.info("Console API call: "+uri);
			httpclient = new DefaultHttpClient();
			
			HttpPost httppost = new HttpPost(uri);
			httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
			httppost.addHeader("Cache-Control", "no-cache");
			httppost.addHeader("APIKEY", apiKey);
			
			HttpResponse response = httpclient.execute(httppost); 

			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			if (entity==null) {
				System.out.println("httpEntity is null");
			}

			InputStream in = entity.getContent(); 
			int count = 0; 

			while (count == 0) {
				count = Integer.parseInt(""+entity.getContentLength());
			}

			byte[] bytes = new byte[count];
			int readCount = 0; 
			while(readCount <= count) {
				if (readCount != count)
					readCount += in.read(bytes, readCount, (count - readCount));
				else
					break;
			}
			responseString = new String(bytes,0,readCount,"UTF-8");

			LOGGER.info("response status: "+status);
			LOGGER.info("response string: "+responseString);

		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage(), e);
		}		
		return responseString;
	}
	
	//Basic authentication, get user name and password from base64 encoded string format
	private static JSONObject credentialsWithBasicAuthentication(String authHeader) throws Exception
	{
		// Returns only through the Basic branch with a colon present; every other header shape
		// falls through to an exception.
		if (authHeader != null)
		{
			StringTokenizer st = new StringTokenizer(authHeader);
			if (st.hasMoreTokens())
			{
				String basic = st.nextToken();
				//If it's a basic with base64 encode string
				if (basic.equalsIgnoreCase("Basic"))
				{
					// nextToken throws NoSuchElementException when "Basic" has no second token,
					// which also reaches the caller as a failure.
					String credentials = new String(Base64.decodeBase64(st.nextToken()), "UTF-8");
					// The split is at the first colon, so the password may itself contain colons:
					// a decoded user1:a:b gives user user1 and password a:b. Both parts are
					// trimmed.
					int p = credentials.indexOf(":");
					if (p != -1)
					{
						String login = credentials.substring(0, p).trim();
						String password = credentials.substring(p + 1).trim();
						JSONObject result = new JSONObject();
						result.put("user", login);
						result.put("password", password);
						return result;
					}
					throw new Exception("bad authentication");
				}
			}
		}
		throw new Exception("bad authentication");
	}

	/**
	 * Returns {issuer URL, Base64 of clientId:clientSecret} or null; any exception, such as a
	 * failed JNDI lookup or a parse error, is logged and yields null.
	 */
	private static String[] getIBMIDdetailsFromXML() throws IOException{
		String ibmIDUrl = "";
		String clientID="";
		String clientSecret="";	
		String filename = "";
		String[] ibmID = null;

		Element eElement = null;	

		try{
			final Object libertyDir;
			final Object libertyServerName;
			final Object libertyServerConfigDir;
			// The server's directories come from JNDI entries; only serverConfig feeds the file
			// path, and the other two are only logged.
			libertyDir = new InitialContext().lookup("userDir");
			libertyServerName = new InitialContext().lookup("serverName");
			libertyServerConfigDir = new InitialContext().lookup("serverConfig");
			String libertyDir1 = (String)libertyDir;
			String libertyServerName1 = (String)libertyServerName;
			String libertyServerConfigDir1 = (String)libertyServerConfigDir;
			LOGGER.debug("libertyDir: "+libertyDir1);
			LOGGER.debug("libertyServerName: "+libertyServerName1);
			LOGGER.debug("libertyServerConfigDir: "+libertyServerConfigDir1);
			filename = libertyServerConfigDir1+"/"+"server.xml";

			File file = new File (filename);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off, so parsing does not resolve
			// entities from outside the file.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(file);
			doc.getDocumentElement().normalize();
			LOGGER.debug("Root element of server.xml:" + doc.getDocumentElement().getNodeName());
			NodeList nList = doc.getElementsByTagName("openidConnectClient");
			// When several openidConnectClient elements exist, each overwrites the values of the
			// previous one, so the last element's attributes are used.
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				LOGGER.debug("\nCurrent Element after server.xml is parsed :" + nNode.getNodeName()); 
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					eElement = (Element) nNode;
					clientID =  eElement.getAttribute("clientId");
					clientSecret = eElement.getAttribute("clientSecret");
					ibmIDUrl = eElement.getAttribute("issuerIdentifier");
				}
			}
			// getAttribute returns an empty string for an absent attribute, so a missing element
			// or a missing attribute both land here and the method returns null.
			if (clientID.isEmpty() || clientSecret.isEmpty() || ibmIDUrl.isEmpty()) {
				LOGGER.error("OpenidConnectClient tag inside of server.xml does not exist or has been Disabled");
			} else {
				String clientIDSecret = clientID + ":" + clientSecret;
				byte[] encodedClientIDSecret = Base64.encodeBase64(clientIDSecret.getBytes());
				ibmID = new String[]{ibmIDUrl, new String(encodedClientIDSecret)};
			}
		}
		catch(Exception e){
			LOGGER.error(e);
		}

		return ibmID;
	}	

	/**
	 * Performs an OAuth password grant, posting the user's name and password as form fields with
	 * the client credentials in Authorization. The HTTP status is only logged, so an error reply
	 * is judged by whether it carries access_token; the result is null when that field is absent.
	 */
	private static String getToken(String username,String password,String[] ibmID,String clientCredentials) throws ClientProtocolException, IOException {
		String token=null;
		int status = 403;
		DefaultHttpClient httpclient = null;

		// fromUri keeps the issuer's host and path, forces https and appends the token endpoint
		// path; grant_type and scope go in the query string, while the credentials go in the body.
		UriBuilder builder = UriBuilder.fromUri(ibmID[0])
				.scheme("https")
				.queryParam("grant_type", "password")
				.queryParam("scope", "openid")
				.path("/idaas/oidc/endpoint/default/token");
		String uri = builder.build().toString();
		httpclient = new DefaultHttpClient();
		try {
		HttpPost httppost = new HttpPost(uri);
		httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
		httppost.addHeader("Cache-Control", "no-cache");	
		httppost.addHeader("Authorization", clientCredentials);		
		ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("username", username));
		nameValuePairs.add(new BasicNameValuePair("password", password));

		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response = httpclient.execute(httppost);

		status = response.getStatusLine().getStatusCode();

		String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
		LOGGER.info("response status: "+status);
		JSONObject responseJson = JSONObject.parse(responseString);

		token = (String) responseJson.get("access_token");
		} finally {
			// Shutting down the connection manager releases the connection whether or not the call
			// or the parsing threw.
			httpclient.getConnectionManager().shutdown();
		}

		return token;
	}

	/**
	 * Asks the introspect endpoint whether the token is active; a null or empty token returns
	 * false without any request.
	 */
	private static boolean validateToken(String token,String[] ibmID,String clientCredentials) throws ClientProtocolException, IOException {
		boolean valid = false;
		int status = 403;
		if(token != null && !token.isEmpty()){

			DefaultHttpClient httpclient = null;
			UriBuilder builder = UriBuilder.fromUri(ibmID[0])
					.scheme("https")
					.queryParam("scope", "openid")
					.path("/idaas/oidc/endpoint/default/introspect");
			String uri = builder.build().toString();
			httpclient = new DefaultHttpClient();
			try {
			HttpPost httppost = new HttpPost(uri);
			httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
			httppost.addHeader("Cache-Control", "no-cache");			
			httppost.addHeader("Authorization", clientCredentials);

			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token", token));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);

			status = response.getStatusLine().getStatusCode();

			String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
			LOGGER.info("response status: "+status);
			LOGGER.info("response string: "+responseString);
			JSONObject responseJson = JSONObject.parse(responseString);

			// The active field is unboxed into the boolean, so a reply without it throws, and the
			// caller's catch reports that as a failure.
			valid = (Boolean) responseJson.get("active");		
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return valid;
	}	
	
	/**
	 * Posts to the console's userNameLogin endpoint with the key in an APIKEY header and returns
	 * the body. Returns null when the user name or console URL is empty or an IOException occurs.
	 */
	private static String doApiCheckUniversal(String consoleURL, String apiKey, String userName, String solutionName){
		String responseString = null;

		try {
			LOGGER.info("ConsoleURL: "+consoleURL);
			LOGGER.info("userName: "+userName);
			if(userName != null && !userName.isEmpty() && consoleURL != null && !consoleURL.isEmpty()){


				UriBuilder builder = null;
				// The scheme follows whether the text https appears anywhere in the console URL,
				// not only as its prefix.
				if(consoleURL.contains("https")){
					builder = UriBuilder.fromUri(consoleURL)
							.scheme("https")
							.queryParam("solution", solutionName)
							.queryParam("userName", userName)
							.path("/rest/auth/userNameLogin");
				}else{
					builder = UriBuilder.fromUri(consoleURL)
							.scheme("http")
							.queryParam("solution", solutionName)
							.queryParam("userName", userName)
							.path("/rest/auth/userNameLogin");
				}
				String uri = builder.build().toString();
				
				if(!uri.contains("//")){//fix path
					uri = uri.replaceFirst("/", "//");
				}
				LOGGER.info("Console API call: "+uri);
				
				HttpURLConnection httpConnection = null;

				System.out.println("auth api url: "+uri);				
				URL url = new URL(uri);

				// The cast to HttpsURLConnection only checks the connection type; both branches
				// are then configured the same way.
				if(uri.contains("https")){
					httpConnection = (HttpsURLConnection) url.openConnection();				
				}else{ //http
					httpConnection = (HttpURLConnection) url.openConnection();
				}

				httpConnection.setDoOutput(true);
				httpConnection.setDoInput(true);
				httpConnection.setRequestMethod("POST");
				httpConnection.setUseCaches(false);
				httpConnection.setInstanceFollowRedirects(true);

				httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpConnection.setRequestProperty("APIKEY", apiKey);

				httpConnection.connect();			

				// getInputStream sends the request and throws IOException for HTTP error statuses,
				// so an error reply yields null rather than a body.
				BufferedReader in = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();
				try {

				// readLine drops line terminators, so a multi-line body is joined into one string
				// before the caller's substring test.
				while ((inputLine = in .readLine()) != null) {
					response.append(inputLine);
				}
				} finally {
					in .close();
				}

				System.out.println(response.toString());
				responseString = response.toString();
			}else{
				LOGGER.error("appID or ConsoleURL is empty");
			}
		} 
		catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}

		return responseString;
	}

}
