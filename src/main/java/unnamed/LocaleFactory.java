package unnamed;

import java.util.Locale;

/** Builds the locales used for dates and numbers, such as fa-IR with Latin digits. */
public final class LocaleFactory {
    private LocaleFactory() {
    }

    /**
     * A locale for lang and region with one Unicode extension keyword; for example
     * ("fa", "IR", "nu", "latn") gives Persian (Iran) with Latin digits.
     */
    public static Locale create(String lang, String region, String key, String type) {
        return new Locale.Builder().setLanguage(lang).setRegion(region)
                .setUnicodeLocaleKeyword(key, type).build();
    }
}
