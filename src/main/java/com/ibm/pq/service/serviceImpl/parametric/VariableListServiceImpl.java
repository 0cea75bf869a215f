/*
 * Builds, for the caller's tenant, a map from each variable type to a localized warning when that
 * type lacks any of the four QEWS parameter columns (accept level, unaccept level, target, sigma),
 * or to an empty string otherwise. init must run before doCreate, because it creates the three
 * DAOs that doCreate and putMissingNotificationInfo share. When at least one type is missing
 * parameters, doCreate passes a counted warning to putMissingNotificationInfo. That helper stores
 * a new unread notification only if no unread one with the same content already exists. Every
 * outcome, including an exception, is returned as a single row with error_message and result
 * properties.
 */
package com.ibm.pq.service.serviceImpl.parametric;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.FileConfigDao;
import com.ibm.pq.common.dao.NotificationDao;
import com.ibm.pq.common.dao.ParameterFileDao;
import com.ibm.pq.common.dao.TenantUserDao;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Lists the variable types and flags those missing required QEWS parameters
 */
public class VariableListServiceImpl extends DefaultServiceImpl {

	/**
	 * Created in init; doCreate and the notification helper both fail with a null pointer if these
	 * are used before init runs.
	 */
	private FileConfigDao fileConfigDao = null;
	private ParameterFileDao parameterFileDao = null;
	private NotificationDao notificationDao = null;

    @Override
    public void init(Request request) {
		fileConfigDao = new FileConfigDao();
		parameterFileDao = new ParameterFileDao();
		notificationDao = new NotificationDao();
	}


    /**
     * Create service returning, per variable type, a warning message if required parameters are missing
     */
    @Override
	public void doCreate(CreateRequest request, Response response) {
    	try{
	    	TypedMap rt = new TypedMap(request.getPropertyDefinitions());
            String userName = SecurityHelper.getInstance().getUserId();
			// The security user id is resolved to a tenant and a stored user id. The next lines
			// then overwrite userName with that stored id, which every DAO call and the
			// notification row key below use.
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
	    	String tenantName = usertenant.get("tenantName") == null ? null : usertenant.get("tenantName").toString();
	    	userName = usertenant.get("userID") == null ? null : usertenant.get("userID").toString();
	
	    	// A null tenant means the user has no tenant mapping; the row then carries warning
	    	// PQ-W-0044 and a null result rather than throwing.
	    	if (tenantName != null){
				JSONArray variableTypes = null;
				JSONObject variableParameterColumns = null;
				
				JSONObject variableParameterJson = new JSONObject();
				
				variableTypes = fileConfigDao.getVariableTypes( tenantName, userName, "" );
				
				// Keyed by variable type name; each value is a JSON object whose keys are that
				// type's required parameter column names.
				variableParameterColumns = parameterFileDao.getAllVariableRequiredParameterColumns( tenantName, userName );
				
				int numOfMissing = 0;
				
				for(Object variableName : variableTypes ) {
					
					String errorMessage = "";
					JSONObject parameterJsonObject =  (JSONObject)variableParameterColumns.get(variableName.toString()); 
	
					// A type counts as missing when it has no entry at all or lacks any one of the
					// four QEWS keys; only the presence of a key is checked, not its value. For
					// example, a type with Target and Sigma but no Accept_Level gets PQ-W-0067 and
					// adds 1 to numOfMissing.
					if(parameterJsonObject == null || !parameterJsonObject.keySet().contains("QEWS_Accept_Level") || !parameterJsonObject.keySet().contains("QEWS_Unaccept_Level") ||
							!parameterJsonObject.keySet().contains("QEWS_Target") || !parameterJsonObject.keySet().contains("QEWS_Sigma")) {
						numOfMissing += 1;
						errorMessage = I18NUtil.getMessageByReqLocale("PQ-W-0067", request.getLocale());
					}
					
					// Every type gets an entry, so the result has one key per variable type, and
					// an empty string means the type is complete.
					variableParameterJson.put(variableName.toString(), errorMessage); 
				}

				if(numOfMissing > 0) {
					
					// The content is the code, then the count between #[ and ]#, then the
					// localized text with X replaced by the count; with 3 missing types it starts
					// PQ-W-0066#[3]#. Because the count is embedded, the duplicate check only
					// suppresses a notice that has the same count.
					String missingContent = "PQ-W-0066" + "#[" + numOfMissing + "]#" + 
							I18NUtil.getMessageByReqLocale("PQ-W-0066", request.getLocale()).replace("X", String.valueOf(numOfMissing));
					
					putMissingNotificationInfo(tenantName, userName, "Missing Parameters", "warning",
							missingContent );				
				}		
				
				rt.put("error_message", "");
				rt.put("result", variableParameterJson);
			} else {
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0044", request.getLocale()) );
				rt.put("result", null);
			}
			response.addRow(rt);    	
		}catch(Exception e){
			// Any failure, including a null returned by a DAO, becomes a row whose error_message
			// is the exception text, so the caller still gets exactly one row.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			TypedMap errorRt = new TypedMap(request.getPropertyDefinitions());
			errorRt.put("error_message", e.toString());
			errorRt.put("result", null);
			response.addRow(errorRt);
		}
    }

	/**
	 * Returns true only when a new notification was stored; it returns false when an identical
	 * unread one exists or when the store call itself returns false.
	 */
	private boolean putMissingNotificationInfo(String tenantName, String userName, String msgTopic,
											   String msgLevel, String msgContent) {
		boolean result = false;

		//check if there is already an unread missing notification
		JSONArray unreadMissingNotification = notificationDao.getNotificationListByTopic(tenantName,
				msgTopic, "0", userName+"_",true);

		boolean hasUnreadMissingNotification = false;
		// A null list or a parse failure is printed and treated as no match, so a new notification
		// is still written.
		try{
			Iterator notifications = unreadMissingNotification.iterator();
			while(notifications.hasNext()){
				Object notification = notifications.next();
				// Matching is on exact msg_content, so a repeat warning with the same count is
				// skipped, while a changed count produces a new notice.
				if( JSONObject.parse(notification.toString()).get("msg_content").toString().equals(msgContent) ){
					hasUnreadMissingNotification = true;
					break;
				}
			}
		}catch(Exception e){
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		}

		if(!hasUnreadMissingNotification){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// The row key joins the user id and the current epoch milliseconds with an underscore,
			// which fits the userName_ prefix used in the lookup above.
			String rowKey = userName + "_" + String.valueOf(System.currentTimeMillis());
			String updateTime = sdf.format(new Timestamp(System.currentTimeMillis()));

			Map<String, String> noticeParamMap = new HashMap<String, String>();
			noticeParamMap.put("msg_topic", msgTopic);
			noticeParamMap.put("msg_level", msgLevel);
			noticeParamMap.put("msg_content", msgContent);
			noticeParamMap.put("update_time", updateTime);
			// read_flag 0 marks the notice as unread, which is the state the lookup above filters
			// on.
			noticeParamMap.put("read_flag", "0");

			result = notificationDao.putNotificationInfo(tenantName,
					rowKey, noticeParamMap);
		}

		return result;
	}
}
