/*
 * Turns coded message strings into localized text through I18NUtil. A message is
 * "KEY#[p1][p2]...": the key selects the localized template, and each bracketed parameter replaces
 * a placeholder. Compound messages are split into parts, translated one by one and rejoined. If
 * any part lacks "#", the whole string is translated as a single key.
 */
package com.ibm.pmq.common.utils;

import java.util.Locale;

public class ProcessJobReturnMsg {
	
	public static String getActualMessage(String originalMsg, Locale locale){
		if (originalMsg == null || originalMsg.isEmpty()){
			return "";
		}
		String returnMsg = "";
		// Example: "E1#[a];E2#[b]" gives the two translations joined by ":". With "E1#[a];E2", the
		// second part has no "#", so the whole string is treated as one message.
		String[] messageList = originalMsg.split(";");
		boolean isValidMsg = true;
		for (String tmpMessage : messageList) {
			if (!tmpMessage.contains("#")) {
				isValidMsg = false;
			}
		}
		if (isValidMsg){
			for (String tmpMessage : messageList) {
				returnMsg += ":" + getMessageContent(tmpMessage, locale);
			}
			returnMsg = returnMsg.isEmpty() ? "" : returnMsg.substring(1);
		}else{
			returnMsg = getMessageContent(originalMsg, locale);
		}
		return returnMsg;
	}
	
	public static String getMultipleActualMessage(String originalMsg, Locale locale, String solution){
		if (originalMsg == null || originalMsg.isEmpty()){
			return "";
		}
		String returnMsg = "";
		// Parts are split on the upper-cased solution plus "-" and re-prefixed before translation.
		// Example: solution "pq" and "PQ-E1#[a]PQ-E2#[b]" give "", "E1#[a]" and "E2#[b]". The
		// empty leading part is skipped, and the results are joined with spaces.
		String[] messageList = originalMsg.split(solution.toUpperCase() + "-");
		boolean isValidMsg = true;
		for (String tmpMessage : messageList) {
			if (!tmpMessage.isEmpty() && !tmpMessage.contains("#")) {
				isValidMsg = false;
			}
		}
		if (isValidMsg){
			for (String tmpMessage : messageList) {
				if(!tmpMessage.isEmpty()){
					returnMsg += " " + getMessageContent(solution.toUpperCase() + "-" + tmpMessage, locale);
				}
			}
			returnMsg = returnMsg.isEmpty() ? "" : returnMsg.substring(1);
		}else{
			returnMsg = getMessageContent(originalMsg, locale);
		}
		return returnMsg;
	}
	
	public static void exceptionPrintStackTrace(Exception e){
		e.printStackTrace();
	}
	
	public static void  systemPrintLogMsg(Object message){
		System.out.print(message);;
	}
	private static String getMessageContent(String originalMsg, Locale locale){
		// Example: "E1#[file][row3]" gives the key "E1" and the parameters "[file" and "[row3".
		// substring(1) drops the "[". With one parameter every "X" in the template is replaced;
		// with several, "X1", "X2" and so on are replaced in order.
		String resultList[] = originalMsg.split("#");
		String tmpErrorMsg = I18NUtil.getMessageByReqLocale(resultList[0], locale);
		if (resultList.length < 2 || resultList[1].isEmpty())
			return tmpErrorMsg;
		String[] paramStrList = resultList[1].split("]");
		if (paramStrList.length == 1){
			tmpErrorMsg = tmpErrorMsg.replace("X", paramStrList[0].substring(1));
		}else{
			for (int i=0; i<paramStrList.length; i++) {
				tmpErrorMsg = tmpErrorMsg.replace("X"+ String.valueOf(i+1), paramStrList[i].substring(1));
			}
		}
		return tmpErrorMsg;
	}
}
