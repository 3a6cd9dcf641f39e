/*
 * A plain data container: Utilities.checkAndPrepareLanguage compares the list's locales and writes
 * selectedItem.
 */
package com.medio.myutilities;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The languages a user can choose, each with its flag, and the position of the chosen one.
 */
public class LanguagesBase {

    public ArrayList<language> langList = new ArrayList<>();

    // position in langList of the chosen language
    public int selectedItem;

    public static class language {
        public int langListItemImage;
        /**
         * Only the language part of this locale is compared when a requested language is matched.
         */
        public Locale langListLocale;

        public language(int image, Locale locale) {
            langListItemImage = image;
            langListLocale = locale;
        }
    }
}
