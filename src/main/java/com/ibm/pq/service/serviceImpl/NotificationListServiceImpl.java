/*
 * Fetches the calling user's notification list, marks the notifications it covers as read, and
 * returns the list as a single response row. doCreate resolves the login name to a tenant and user
 * id, reads an optional time-zone header and max_result_size, and passes them to the notification
 * DAO. When no size or "ALL" is given, every unread row for the user is marked read; otherwise
 * only the returned entries whose read_flag is "0".
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.GetRequest;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.NotificationDao;
import com.ibm.pq.common.dao.TenantUserDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * <p>
 * NotificationInfo's serviceImpl class
 * </p>
 * 
 */

public class NotificationListServiceImpl extends DefaultServiceImpl {

	@Override
	public void init(Request serviceRequest) {

	}

	@Override
	public void doGet(GetRequest gr, Response pr) {

	}

	@SuppressWarnings("unchecked")
	@Override
	public void doCreate(CreateRequest cr, Response pr) {
		// The success path adds the list; the null-list path and any thrown exception add a row
		// carrying "System error".
		TypedMap rt = new TypedMap(cr.getPropertyDefinitions());
		NotificationDao notificationDao = new NotificationDao();
		try {
			// get time zone from request headers, falling back to the server's offset
			@SuppressWarnings("rawtypes")
			TypedMap inputPara = (TypedMap) cr.getBody().get(0);
			// The header value is a UTC offset in seconds as a string; the fallback converts
			// Date.getTimezoneOffset minutes to seconds, so a server at UTC+1 (offset -60) sends
			// "-3600".
			String timeZone = (String) cr.getHeaders().get("timeZone");
			if (timeZone == null || timeZone.isEmpty()) {
				Date newDate = new Date();
				timeZone = String.valueOf(newDate.getTimezoneOffset() * 60);
			}
			System.out.println("timezone:" + timeZone);

			JSONObject inputJsonObject = inputPara.toJSON();

			// A missing key becomes an empty string, which later selects the mark-all-unread
			// branch.
			String maxResultSize = inputJsonObject.get("max_result_size") == null ? "" : inputJsonObject.get("max_result_size").toString();

			// get tenant name by the login user name
			String userName = SecurityHelper.getInstance().getUserId();
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
			String tenantName = usertenant.get("tenantName").toString();
			String userID = usertenant.get("userID").toString();
			// From here userName holds the user id, not the login name, so both DAO calls below
			// are keyed by id.
			userName = userID;

			JSONArray noticeInfoList = new JSONArray();
			// get the notification list
			noticeInfoList = notificationDao.getNotificationList(tenantName, userName + "_", cr.getLocale(), true, maxResultSize, timeZone);
			if (noticeInfoList == null) {
				rt.put("error_message", "System error");
				pr.addRow(rt);
				return;
			}

			// update read flag of the notification
			List<String> rowKeyList = new ArrayList<String>();
			// Matching is case-insensitive, so "all" also marks every unread row; a value such as
			// "10" marks only the entries actually returned.
			if (maxResultSize.isEmpty() || "ALL".equalsIgnoreCase(maxResultSize)) {
				rowKeyList = notificationDao.getUnreadNoticeRow(tenantName, userName);
			} else {
				for (Object noticObj : noticeInfoList) {
					JSONObject mapObj = (JSONObject) noticObj;
					// Each entry must carry read_flag; a missing one throws NullPointerException,
					// which the catch turns into "System error".
					if ("0".equalsIgnoreCase(mapObj.get("read_flag").toString())) {
						Map<String, String> noticParamMap = new HashMap<String, String>();
						noticParamMap.put("read_flag", "1");

						if (mapObj.get("row_key") != null) {
							rowKeyList.add(mapObj.get("row_key").toString());
						}
					}
				}
			}

			// Runs before the list is put in the row, so a failure here returns "System error"
			// without the list.
			notificationDao.updateReadFlag(tenantName, rowKeyList);

			// notification list
			rt.put("notice_info_list", noticeInfoList);
			rt.put("error_message", "");
			pr.addRow(rt);
		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			rt.put("error_message", "System error");
			pr.addRow(rt);
		}
	}
}
