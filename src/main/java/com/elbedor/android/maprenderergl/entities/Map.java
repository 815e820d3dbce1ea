package com.elbedor.android.maprenderergl.entities;

import java.io.File;

/**
 * A map as the renderer takes it: its binary file, its id, how its captions are written and the
 * stylesheet it is drawn with.
 */
public class Map {

    /** How captions are written: in latin letters, or in the map's own non-latin script. */
    public enum LanguageStyle {
        /**
         * getStyle, not ordinal(), gives the number. NON_LATIN is 2 while its ordinal is 1, and no
         * style has the value 1.
         */
        LATIN(0), NON_LATIN(2);

        private final int style;

        LanguageStyle(int style) {
            this.style = style;
        }

        public int getStyle() {
            return style;
        }
    }

    /** A stylesheet, known to the renderer by its name and the time it was made. */
    public static class Style {
        private final String name;
        private final long createdAt;

        public Style(String name, long createdAt) {
            this.name = name;
            this.createdAt = createdAt;
        }

        public String getName() {
            return name;
        }

        public long getCreatedAt() {
            return createdAt;
        }
    }

    /**
     * All four fields are final and set only in the constructor. None is checked for null.
     */
    private final File ulmbin;
    private final int mapID;
    private final LanguageStyle languageStyle;
    private final Style style;

    public Map(File ulmbin, int mapID, LanguageStyle languageStyle, Style style) {
        this.ulmbin = ulmbin;
        this.mapID = mapID;
        this.languageStyle = languageStyle;
        this.style = style;
    }

    public File getUlmbin() {
        return ulmbin;
    }

    public int getMapID() {
        return mapID;
    }

    public LanguageStyle getLanguageStyle() {
        return languageStyle;
    }

    public Style getStyle() {
        return style;
    }
}
