/*
 * Builds a search key from a name by lowercasing it, deleting blanks and the characters - / . ( )
 * and ', and then replacing accented Latin letters with plain letters one pattern at a time.
 * Umlauts, ligatures and ß expand to two letters (ä to ae, ö to oe, ü to ue, æ to ae, ß to ss), so
 * spellings with or without diacritics reduce to the same key.
 */
package com.elbedor.algolia.util;

public class SearchTermCleaner {

    /**
     * search optimized version which maps many symbols to a-z case insensitive
     *
     * @return cleaned String
     */
    public static String convertName(String oldName) {
        // oldName must not be null, as toLowerCase is called on it directly. For example,
        // "Saint-Étienne (Loire)" lowercases to "saint-étienne (loire)", loses the hyphen, blank
        // and brackets to give "saintétienneloire", and then é becomes e, giving
        // "saintetienneloire".
        String newName;

        // convert uppercase to lowercase, remove blanks, -, /, ., (,) and '
        newName = oldName.toLowerCase().replaceAll(" ", "").replaceAll("-", "").replaceAll("/", "").replaceAll("\\.", "").replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("'", "");

        // convert specific characters including umlauts to a-z
        newName = newName.replaceAll("á", "a");
        // The string is already lowercased, so uppercase patterns like this one only match
        // characters that toLowerCase left unchanged; when nothing matches they leave the string
        // as it is.
        newName = newName.replaceAll("Á", "a");

        newName = newName.replaceAll("à", "a");
        newName = newName.replaceAll("À", "a");

        newName = newName.replaceAll("â", "a");
        newName = newName.replaceAll("Â", "a");

        // Here one letter becomes two, so the key can be longer than the input: "Mär" gives
        // "maer", which also matches a name typed as "Maer".
        newName = newName.replaceAll("ä", "ae");
        newName = newName.replaceAll("Ä", "ae");

        newName = newName.replaceAll("ă", "a");
        newName = newName.replaceAll("Ă", "a");

        newName = newName.replaceAll("ã", "a");
        newName = newName.replaceAll("Ã", "a");

        newName = newName.replaceAll("ã", "a");
        newName = newName.replaceAll("Ã", "a");

        newName = newName.replaceAll("å", "a");
        newName = newName.replaceAll("Å", "a");

        newName = newName.replaceAll("Å", "a");
        newName = newName.replaceAll("å", "a");

        newName = newName.replaceAll("ą", "a");
        newName = newName.replaceAll("Ą", "a");

        newName = newName.replaceAll("æ", "ae");
        newName = newName.replaceAll("Æ", "ae");

        // The acute and caron forms of c both reduce to c, so "Čačak" gives "cacak".
        newName = newName.replaceAll("ć", "c");
        newName = newName.replaceAll("Ć", "c");

        newName = newName.replaceAll("č", "c");
        newName = newName.replaceAll("Č", "c");

        newName = newName.replaceAll("ç", "c");
        newName = newName.replaceAll("Ç", "c");

        newName = newName.replaceAll("ď", "d");
        newName = newName.replaceAll("Ď", "d");

        newName = newName.replaceAll("Ð", "d");

        newName = newName.replaceAll("é", "e");
        newName = newName.replaceAll("É", "e");

        newName = newName.replaceAll("è", "e");
        newName = newName.replaceAll("È", "e");

        newName = newName.replaceAll("ê", "e");
        newName = newName.replaceAll("Ê", "e");

        newName = newName.replaceAll("ë", "e");
        newName = newName.replaceAll("Ë", "e");

        newName = newName.replaceAll("ě", "e");
        newName = newName.replaceAll("Ě", "e");

        newName = newName.replaceAll("ę", "e");
        newName = newName.replaceAll("Ę", "e");

        newName = newName.replaceAll("ğ", "g");
        newName = newName.replaceAll("Ğ", "g");

        newName = newName.replaceAll("I", "i");

        newName = newName.replaceAll("í", "i");
        newName = newName.replaceAll("Í", "i");

        // Dotless ı is folded into i, so a Turkish spelling like "Kırıkkale" yields "kirikkale".
        newName = newName.replaceAll("ı", "i");

        newName = newName.replaceAll("ì", "i");
        newName = newName.replaceAll("Ì", "i");

        newName = newName.replaceAll("İ", "i");

        newName = newName.replaceAll("î", "i");
        newName = newName.replaceAll("Î", "i");

        newName = newName.replaceAll("ï", "i");
        newName = newName.replaceAll("Ï", "i");

        newName = newName.replaceAll("ł", "l");
        newName = newName.replaceAll("Ł", "l");

        newName = newName.replaceAll("ń", "n");
        newName = newName.replaceAll("Ń", "n");

        newName = newName.replaceAll("ň", "n");
        newName = newName.replaceAll("Ň", "n");

        newName = newName.replaceAll("ñ", "n");
        newName = newName.replaceAll("Ñ", "n");

        newName = newName.replaceAll("ó", "o");
        newName = newName.replaceAll("Ó", "o");

        newName = newName.replaceAll("ò", "o");
        newName = newName.replaceAll("Ò", "o");

        newName = newName.replaceAll("ô", "o");
        newName = newName.replaceAll("Ô", "o");

        // ö becomes oe rather than o, while õ and ø below become o, so "Köln" gives "koeln" but
        // "Søndre" gives "sondre".
        newName = newName.replaceAll("ö", "oe");
        newName = newName.replaceAll("Ö", "oe");

        newName = newName.replaceAll("õ", "o");
        newName = newName.replaceAll("Õ", "o");

        newName = newName.replaceAll("ø", "o");
        newName = newName.replaceAll("Ø", "o");

        newName = newName.replaceAll("œ", "oe");
        newName = newName.replaceAll("Œ", "ce");

        newName = newName.replaceAll("ř", "r");
        newName = newName.replaceAll("Ř", "r");

        newName = newName.replaceAll("ś", "s");
        newName = newName.replaceAll("Ś", "s");

        newName = newName.replaceAll("š", "s");
        newName = newName.replaceAll("Š", "s");

        newName = newName.replaceAll("ş", "s");
        newName = newName.replaceAll("Ş", "s");

        // Turning ß into ss makes "Straße" and "Strasse" produce the same key, "strasse".
        newName = newName.replaceAll("ß", "ss");

        newName = newName.replaceAll("ť", "t");
        newName = newName.replaceAll("Ť", "t");

        newName = newName.replaceAll("Ť", "t");

        newName = newName.replaceAll("ţ", "t");
        newName = newName.replaceAll("Ţ", "t");

        newName = newName.replaceAll("ú", "u");
        newName = newName.replaceAll("Ú", "u");

        newName = newName.replaceAll("ù", "u");
        newName = newName.replaceAll("Ù", "u");

        newName = newName.replaceAll("û", "u");
        newName = newName.replaceAll("Û", "u");

        // Like ä and ö, ü expands to ue, so "München" gives "muenchen" and matches input typed as
        // "Muenchen".
        newName = newName.replaceAll("ü", "ue");
        newName = newName.replaceAll("Ü", "ue");

        newName = newName.replaceAll("ů", "u");
        newName = newName.replaceAll("Ů", "u");

        newName = newName.replaceAll("ý", "y");
        newName = newName.replaceAll("Ý", "y");

        newName = newName.replaceAll("ÿ", "y");
        newName = newName.replaceAll("Ÿ", "y");

        newName = newName.replaceAll("ź", "z");
        newName = newName.replaceAll("Ź", "z");

        newName = newName.replaceAll("ż", "z");
        newName = newName.replaceAll("Ż", "z");

        newName = newName.replaceAll("ž", "z");
        newName = newName.replaceAll("Ž", "z");

        // Characters not listed above, such as digits, commas or non-Latin letters, pass through
        // unchanged, so "Rue 42, Nice" gives "rue42,nice".
        return newName;
    }
}
