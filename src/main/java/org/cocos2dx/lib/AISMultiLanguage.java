/*
 * Picks the storage rationale text in the device's language, served from one shared instance.
 */
package org.cocos2dx.lib;

import android.content.Context;

import java.util.Locale;

public class AISMultiLanguage {

    /**
     * Created on the first getInstance call and reused after that; later context arguments are
     * ignored.
     */
    private static AISMultiLanguage instance;
    private final Context context;

    private AISMultiLanguage(Context context) {
        this.context = context;
    }

    public static AISMultiLanguage getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the long-lived instance holds no activity.
            instance = new AISMultiLanguage(context.getApplicationContext());
        }
        return instance;
    }

    /** The request to reach the photos, in the device's language (English for any other). */
    public String getStorageRationaleMessage() {
        int message;
        // Read on each call, so a later locale change is picked up; "fr" gives the French text and
        // "pt" falls back to English.
        switch (Locale.getDefault().getLanguage()) {
            case "ar": message = R.string.message_arabic; break;
            case "zh": message = R.string.message_chinese; break;
            case "nl": message = R.string.message_dutch; break;
            case "fr": message = R.string.message_french; break;
            case "de": message = R.string.message_german; break;
            case "hi": message = R.string.message_hindi; break;
            case "ja": message = R.string.message_japanese; break;
            case "ko": message = R.string.message_korean; break;
            case "ru": message = R.string.message_russian; break;
            case "es": message = R.string.message_spanish; break;
            default: message = R.string.message_english; break;
        }
        return context.getString(message);
    }
}
