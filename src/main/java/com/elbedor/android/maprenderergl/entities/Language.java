package com.elbedor.android.maprenderergl.entities;

import java.util.Locale;

/**
 * The languages the renderer writes map captions and reads Wikipedia articles in; toString gives
 * the code handed to the native renderer.
 */
public enum Language {
    EN("en"), DE("de"), FR("fr"), ES("es"), IT("it");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    /** The device's language, or EN when the renderer does not have it. */
    public static Language getSystemLanguage() {
        // getLanguage gives only the language part, so German in Austria and in Germany both match
        // DE.
        String lang = Locale.getDefault().getLanguage();
        for (Language language : values()) {
            if (language.code.equals(lang)) {
                return language;
            }
        }
        // Any device language other than these five falls back to EN.
        return EN;
    }

    @Override
    public String toString() {
        return code;
    }
}
