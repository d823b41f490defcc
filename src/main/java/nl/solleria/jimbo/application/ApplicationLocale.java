package nl.solleria.jimbo.application;

/**
 * The language the app shows its texts in. The code lives in JimboApplication's current locale, so
 * there is one value to keep.
 */
public class ApplicationLocale {

    /**
     * The one instance; it keeps no state of its own.
     */
    private static final ApplicationLocale locale = new ApplicationLocale();

    public static ApplicationLocale getLocale() {
        return locale;
    }

    /**
     * Writes JimboApplication's locale directly, so every caller sees the new value.
     */
    public static void setLocaleValue(String localeValue) {
        JimboApplication.currentLocale = localeValue;
    }

    /**
     * Null before JimboApplication has chosen a locale.
     */
    public String getLanguageCode() {
        return JimboApplication.getCurrentLocale();
    }
}
