package im.getsocial.sdk.core.strings;

import java.util.Locale;

public final class Localisation {
    private static final LanguageStrings languageStrings = new LanguageStrings();
    private static String userLanguageCode;

    private Localisation() {
    }

    /**
     * The language the host chose for the user, or the device's when it chose none.
     */
    public static String getUserLanguageCode() {
        return userLanguageCode != null ? userLanguageCode : getDeviceLanguageCode();
    }

    public static void setUserLanguageCode(String languageCode) {
        userLanguageCode = languageCode;
    }

    /**
     * The texts the screens show; only English ships.
     */
    public static LanguageStrings getLanguageStrings() {
        return languageStrings;
    }

    public static String getDeviceLanguageCode() {
        return Locale.getDefault().getLanguage();
    }
}
