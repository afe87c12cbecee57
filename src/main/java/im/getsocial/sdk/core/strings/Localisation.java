package im.getsocial.sdk.core.strings;

import java.util.Locale;

public final class Localisation {
    private static final LanguageStrings languageStrings = new LanguageStrings();

    private Localisation() {
    }

    /**
     * The language the texts are shown in: the device's.
     */
    public static String getUserLanguageCode() {
        return getDeviceLanguageCode();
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
