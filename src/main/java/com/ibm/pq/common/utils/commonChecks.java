/*
 * Validates a board or group name and returns a localized warning for the first rule it breaks, or
 * an empty string when the name passes. Both methods check in the same order: empty first, then
 * length over 64, then each character listed in the configurable "board_group_invalid_characters"
 * property. They differ only in the message keys they use.
 */
package com.ibm.pq.common.utils;

import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.I18NUtil;

import java.util.Locale;

public class commonChecks {
	
	/*
	 * Check board name
	 */
	public static String checkBoardName(String boardName, Locale locale){
		//Empty value check
		if (boardName.isEmpty())
			return I18NUtil.getMessageByReqLocale("PQ-W-0048", locale);
		
		//Length check
		if (boardName.length() > 64)
			return I18NUtil.getMessageByReqLocale("PQ-W-0052", locale);
		
		// The property defaults to "", so when no characters are configured the loop runs zero
		// times and only the empty and length rules apply.
		String invalidChars = ConfigProperties.getPropertyValue("pq", "board_group_invalid_characters", "");
		
		char[] invalidcharList = invalidChars.toCharArray();    
		
		//Special characters check
		for(char charInvalid : invalidcharList){
			// Characters are tested in the property's order and the first one found is reported;
			// e.g. with "/\" configured, the name "a\b/c" reports "/".
			if (boardName.contains(String.valueOf(charInvalid)))
				return I18NUtil.getMessageByReqLocale("PQ-W-0049", locale)+" "+String.valueOf(charInvalid);
		}
		
		// An empty return means the name passed every check.
		return "";		
	}
	
	/*
	 * Check group name
	 */
	public static String checkGroupName(String groupName, Locale locale){
		//Empty value check
		if (groupName.isEmpty())
			return I18NUtil.getMessageByReqLocale("PQ-W-0048", locale);
		
		//Length check
		if (groupName.length() > 64)
			return I18NUtil.getMessageByReqLocale("PQ-W-0051", locale);
		
		String invalidChars = ConfigProperties.getPropertyValue("pq", "board_group_invalid_characters", "");
		
		char[] invalidcharList = invalidChars.toCharArray();    
		
		//Special characters check
		for(char charInvalid : invalidcharList){
			if (groupName.contains(String.valueOf(charInvalid)))
				return I18NUtil.getMessageByReqLocale("PQ-W-0050", locale)+" "+String.valueOf(charInvalid);
		}
		
		
		return "";
	}
}
