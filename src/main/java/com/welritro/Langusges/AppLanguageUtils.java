/*
 * Maps a language code to a Locale, makes it the JVM default and writes it into the context's
 * resource configuration, so resources looked up through that context afterwards use that
 * language.
 */
package com.welritro.Langusges;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Switches the language of a context's resources: "zh-hant" gives zh_TW, "zh" gives zh_CN and
 * anything else English.
 */
public class AppLanguageUtils {

    public static void changeAppLanguage(Context context, String newLanguage) {
        Locale locale = getLocaleByLanguage(newLanguage);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        // A copy of the live configuration gets the locale and is then pushed back with
        // updateConfiguration, together with the current display metrics.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private static Locale getLocaleByLanguage(String language) {
        if (ConstantLanguages.TRADITIONAL_CHINESE.equals(language)) {
            return Locale.TRADITIONAL_CHINESE;
        } else if (ConstantLanguages.SIMPLIFIED_CHINESE.equals(language)) {
            return Locale.SIMPLIFIED_CHINESE;
        }
        return Locale.ENGLISH;
    }
}
