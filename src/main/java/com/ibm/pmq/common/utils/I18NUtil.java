/*
 * Translates a message key into the requested locale through the I18NHelper singleton, under
 * IFEUIService.
 */
package com.ibm.pmq.common.utils;

import com.ibm.ife.service.i18n.I18NHelper;

import java.util.Locale;

public class I18NUtil {
	
    public static String getMessageByReqLocale(String msgKey, Locale locale) {
    	
    	return I18NHelper.getInstance().translate("IFEUIService", msgKey, locale, "");
	}

}
