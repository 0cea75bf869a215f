/*
 * Stand-in for the maker's service framework (not available): message lookup in the resource bundle of
 * the given name for a locale; a missing key gives the default.
 */
package com.ibm.ife.service.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18NHelper {
	private static final I18NHelper INSTANCE = new I18NHelper();

	public static I18NHelper getInstance() {
		return INSTANCE;
	}

	public String translate(String bundle, String key, Locale locale, String defaultValue) {
		try {
			return ResourceBundle.getBundle(bundle, locale == null ? Locale.US : locale).getString(key);
		} catch (MissingResourceException e) {
			return defaultValue;
		}
	}
}
