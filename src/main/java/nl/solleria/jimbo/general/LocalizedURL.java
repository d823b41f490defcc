/*
 * Replaces a "{locale}" placeholder in a URL with a language code: the default locale's language
 * when it is listed, otherwise the first listed one.
 */
package nl.solleria.jimbo.general;

import java.util.Arrays;
import java.util.Locale;

public class LocalizedURL
{
	public static final String buildURL(String url, Locale locale) {
		String loc_code = locale.getLanguage();
		return url.replaceAll("\\{locale\\}", loc_code);
	}

	public static final String buildUrl(String url, String[] locales) {
		Locale locale = Locale.getDefault();
		// An empty locales array throws ArrayIndexOutOfBoundsException, because indexOf returns -1
		// and locales[0] is then read.
		return Arrays.asList(locales).indexOf(locale.getLanguage())>=0 ? buildURL(url, locale) : buildURL(url, new Locale(locales[0]));
	}
}
