/*
 * Builds, for the signed-in user's tenant, a map from every configured attribute name to either an
 * empty string or a localized warning when its required parameter columns lack QEWS_LAM0 or
 * QEWS_LAM1. doCreate resolves the login name to a tenant name and user ID, then reads the
 * attribute list and the parameter columns through the DAOs that init creates, so init must run
 * first. If any attribute is incomplete, one warning notification carrying the count is written,
 * unless an unread one with identical content already exists.
 */
package com.ibm.pq.service.serviceImpl.attribute;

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
import com.ibm.pq.common.dao.AttributeParameterFileDao;
import com.ibm.pq.common.dao.FileConfigDao;
import com.ibm.pq.common.dao.NotificationDao;
import com.ibm.pq.common.dao.TenantUserDao;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class AttributeListServiceImpl extends DefaultServiceImpl{
	/**
	 * Each DAO field stays null until init runs.
	 */
	private FileConfigDao fileConfigDao = null;
	private AttributeParameterFileDao parameterFileDao = null;
    private NotificationDao notificationDao = null;
	
	@Override
    public void init(Request request) {
		this.fileConfigDao = new FileConfigDao();
		this.parameterFileDao = new AttributeParameterFileDao();
        this.notificationDao = new NotificationDao();
	}
    
	@Override
	public void doCreate(final CreateRequest request, final Response response){
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());	
		String userName = SecurityHelper.getInstance().getUserId();
		// userName is replaced below by the user ID, so every later DAO call and the notification
		// row key use the ID, not the login name.
		JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
		String tenantName=usertenant.get("tenantName").toString();
		userName=usertenant.get("userID").toString();
		JSONArray attributeList = null;
		JSONObject attributeParameterColumns = null;
		JSONObject attributeParameterJson = new JSONObject();
		try {
			attributeList = this.fileConfigDao.getAttributeList(tenantName, userName,"");	
			attributeParameterColumns = this.parameterFileDao.getAllAttributeRequiredParameterColumns(tenantName, userName);	
			int numOfMissing =0;
			for(Object attributName:attributeList){
			   String errorMessage ="";
			   // The lookup is by attribute name; an attribute with no entry counts as missing,
			   // like one that lacks a key.
			   JSONObject parameterJsonObject =(JSONObject)attributeParameterColumns.get(attributName.toString());
			   // For example, an entry holding only QEWS_LAM0 gets the PQ-W-0067 text and raises
			   // the count by one.
			   if((parameterJsonObject == null) ||(parameterJsonObject.get("QEWS_LAM0") == null) || (parameterJsonObject.get("QEWS_LAM1") == null)){
				    errorMessage = I18NUtil.getMessageByReqLocale("PQ-W-0067",request.getLocale());
				    numOfMissing++;
			   }
		       // Every attribute gets a key, with an empty string when complete, so the result
		       // lists all attributes, not only the incomplete ones.
		       attributeParameterJson.put(attributName.toString(),errorMessage);
			}
			
			if(numOfMissing>0){
				// No notification is written when PQ-W-0032 resolves to an empty text.
				if(!I18NUtil.getMessageByReqLocale("PQ-W-0032",request.getLocale()).isEmpty()){
					// With 3 missing, the content is "PQ-W-0032#[3]#" followed by the message with
					// each "X" replaced by "3". putMissingNotificationInfo compares this exact
					// string, so a different count produces a new notification.
					String missingContent = "PQ-W-0032"+"#["+numOfMissing+"]#"+I18NUtil.getMessageByReqLocale("PQ-W-0032",request.getLocale()).replace("X",String.valueOf(numOfMissing));
					this.putMissingNotificationInfo(tenantName, userName, "Missing Parameters", "warning", missingContent);
				}	
			}	
			
			rt.put("error_message", "");	
			rt.put("result", attributeParameterJson);
		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			rt.put("error_message", e.toString());
		}
		// The row is added even after an exception, and then carries an error_message but no
		// result.
		response.addRow(rt);
	}
	/**
	 * put missing parameter notification
	 */
	private boolean putMissingNotificationInfo(String tenantName, String userName, String msgTopic, String msgLevel,String msgContent){
		// Returns true only when a new notification was written; finding an unread duplicate
		// yields false.
		boolean result = false;
		// The query uses the same "0" read flag and "userName_" row-key prefix that new
		// notifications are written with below, so earlier unread warnings from this method are
		// found.
		JSONArray unreadMissingNotification = this.notificationDao.getNotificationListByTopic(tenantName, msgTopic, "0", userName+"_", true);
		boolean hasUnreadMissingNotification = false;
		try {
			for (Object notification : unreadMissingNotification) {	
				JSONObject notificationObj = JSONObject.parse(notification.toString());
				if (notificationObj.get("msg_content").toString().equals(msgContent)) {
					hasUnreadMissingNotification = true;
					break;
				}
			}

		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		}
		if(!hasUnreadMissingNotification){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The row key is the user ID, an underscore and the current epoch milliseconds,
			// matching the prefix queried above.
			String rowKey = userName+"_"+String.valueOf(System.currentTimeMillis());
			String updateTime = sdf.format(new Timestamp(System.currentTimeMillis()));
			Map<String, String> noticeParamMap = new HashMap<String, String>();
			noticeParamMap.put("msg_topic", msgTopic);
			noticeParamMap.put("msg_level", msgLevel);
			noticeParamMap.put("msg_content", msgContent);
			noticeParamMap.put("update_time", updateTime);
			// New notifications start unread, which lets later calls find them and skip writing
			// the same content again.
			noticeParamMap.put("read_flag", "0");
			result = this.notificationDao.putNotificationInfo(tenantName, rowKey, noticeParamMap);
		}
		return result;
	}
}
