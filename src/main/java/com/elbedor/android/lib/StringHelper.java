package com.elbedor.android.lib;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringHelper {

	private static final HashMap<String, String> CONF_MAP_SEARCHREPLACE = new HashMap<String, String>();

	public static final String ELLIPSIS = "\u2026";

	private static NumberFormat mBnumberFormat;

	private static final String UTF8 = "UTF-8";

	private static final int MAX_WIKI_FILE_LENGTH = 101;

	static {
		// Separators and punctuation map to "" and are dropped. Umlauts map to two letters (for
		// example "ä" to "ae"), while other accents map to one base letter. Repeated keys just
		// overwrite an entry with the same value.
		CONF_MAP_SEARCHREPLACE.put(" ", "");
		CONF_MAP_SEARCHREPLACE.put("-", "");
		CONF_MAP_SEARCHREPLACE.put("/", "");
		CONF_MAP_SEARCHREPLACE.put(".", "");
		CONF_MAP_SEARCHREPLACE.put("(", "");
		CONF_MAP_SEARCHREPLACE.put(")", "");
		CONF_MAP_SEARCHREPLACE.put("'", "");
		CONF_MAP_SEARCHREPLACE.put("á", "a");
		CONF_MAP_SEARCHREPLACE.put("Á", "a");
		CONF_MAP_SEARCHREPLACE.put("à", "a");
		CONF_MAP_SEARCHREPLACE.put("À", "a");
		CONF_MAP_SEARCHREPLACE.put("â", "a");
		CONF_MAP_SEARCHREPLACE.put("Â", "a");
		CONF_MAP_SEARCHREPLACE.put("ä", "ae");
		CONF_MAP_SEARCHREPLACE.put("Ä", "ae");
		CONF_MAP_SEARCHREPLACE.put("ă", "a");
		CONF_MAP_SEARCHREPLACE.put("Ă", "a");
		CONF_MAP_SEARCHREPLACE.put("ã", "a");
		CONF_MAP_SEARCHREPLACE.put("Ã", "a");
		CONF_MAP_SEARCHREPLACE.put("ã", "a");
		CONF_MAP_SEARCHREPLACE.put("Ã", "a");
		CONF_MAP_SEARCHREPLACE.put("å", "a");
		CONF_MAP_SEARCHREPLACE.put("Å", "a");
		CONF_MAP_SEARCHREPLACE.put("Å", "a");
		CONF_MAP_SEARCHREPLACE.put("å", "a");
		CONF_MAP_SEARCHREPLACE.put("ą", "a");
		CONF_MAP_SEARCHREPLACE.put("Ą", "a");
		CONF_MAP_SEARCHREPLACE.put("æ", "ae");
		CONF_MAP_SEARCHREPLACE.put("Æ", "ae");
		CONF_MAP_SEARCHREPLACE.put("ć", "c");
		CONF_MAP_SEARCHREPLACE.put("Ć", "c");
		CONF_MAP_SEARCHREPLACE.put("č", "c");
		CONF_MAP_SEARCHREPLACE.put("Č", "c");
		CONF_MAP_SEARCHREPLACE.put("ç", "c");
		CONF_MAP_SEARCHREPLACE.put("Ç", "c");
		CONF_MAP_SEARCHREPLACE.put("ď", "d");
		CONF_MAP_SEARCHREPLACE.put("Ď", "d");
		CONF_MAP_SEARCHREPLACE.put("Ð", "d");
		CONF_MAP_SEARCHREPLACE.put("é", "e");
		CONF_MAP_SEARCHREPLACE.put("É", "e");
		CONF_MAP_SEARCHREPLACE.put("è", "e");
		CONF_MAP_SEARCHREPLACE.put("È", "e");
		CONF_MAP_SEARCHREPLACE.put("ê", "e");
		CONF_MAP_SEARCHREPLACE.put("Ê", "e");
		CONF_MAP_SEARCHREPLACE.put("ë", "e");
		CONF_MAP_SEARCHREPLACE.put("Ë", "e");
		CONF_MAP_SEARCHREPLACE.put("ě", "e");
		CONF_MAP_SEARCHREPLACE.put("Ě", "e");
		CONF_MAP_SEARCHREPLACE.put("ę", "e");
		CONF_MAP_SEARCHREPLACE.put("Ę", "e");
		CONF_MAP_SEARCHREPLACE.put("ğ", "g");
		CONF_MAP_SEARCHREPLACE.put("Ğ", "g");
		CONF_MAP_SEARCHREPLACE.put("I", "i");
		CONF_MAP_SEARCHREPLACE.put("ı", "i");
		CONF_MAP_SEARCHREPLACE.put("í", "i");
		CONF_MAP_SEARCHREPLACE.put("Í", "i");
		CONF_MAP_SEARCHREPLACE.put("ì", "i");
		CONF_MAP_SEARCHREPLACE.put("Ì", "i");
		CONF_MAP_SEARCHREPLACE.put("İ", "i");
		CONF_MAP_SEARCHREPLACE.put("î", "i");
		CONF_MAP_SEARCHREPLACE.put("Î", "i");
		CONF_MAP_SEARCHREPLACE.put("ï", "i");
		CONF_MAP_SEARCHREPLACE.put("Ï", "i");
		CONF_MAP_SEARCHREPLACE.put("ł", "i");
		CONF_MAP_SEARCHREPLACE.put("Ł", "l");
		CONF_MAP_SEARCHREPLACE.put("ń", "n");
		CONF_MAP_SEARCHREPLACE.put("Ń", "n");
		CONF_MAP_SEARCHREPLACE.put("ň", "n");
		CONF_MAP_SEARCHREPLACE.put("Ň", "n");
		CONF_MAP_SEARCHREPLACE.put("ñ", "n");
		CONF_MAP_SEARCHREPLACE.put("Ñ", "n");
		CONF_MAP_SEARCHREPLACE.put("ó", "o");
		CONF_MAP_SEARCHREPLACE.put("Ó", "o");
		CONF_MAP_SEARCHREPLACE.put("ò", "o");
		CONF_MAP_SEARCHREPLACE.put("Ò", "o");
		CONF_MAP_SEARCHREPLACE.put("ô", "o");
		CONF_MAP_SEARCHREPLACE.put("Ô", "o");
		CONF_MAP_SEARCHREPLACE.put("ö", "oe");
		CONF_MAP_SEARCHREPLACE.put("Ö", "oe");
		CONF_MAP_SEARCHREPLACE.put("õ", "o");
		CONF_MAP_SEARCHREPLACE.put("Õ", "o");
		CONF_MAP_SEARCHREPLACE.put("ø", "o");
		CONF_MAP_SEARCHREPLACE.put("Ø", "o");
		CONF_MAP_SEARCHREPLACE.put("œ", "oe");
		CONF_MAP_SEARCHREPLACE.put("Œ", "ce");
		CONF_MAP_SEARCHREPLACE.put("ř", "r");
		CONF_MAP_SEARCHREPLACE.put("Ř", "r");
		CONF_MAP_SEARCHREPLACE.put("ś", "s");
		CONF_MAP_SEARCHREPLACE.put("Ś", "s");
		CONF_MAP_SEARCHREPLACE.put("š", "s");
		CONF_MAP_SEARCHREPLACE.put("Š", "s");
		CONF_MAP_SEARCHREPLACE.put("ş", "s");
		CONF_MAP_SEARCHREPLACE.put("Ş", "s");
		CONF_MAP_SEARCHREPLACE.put("ß", "ss");
		CONF_MAP_SEARCHREPLACE.put("ť", "t");
		CONF_MAP_SEARCHREPLACE.put("Ť", "t");
		CONF_MAP_SEARCHREPLACE.put("Ť", "t");
		CONF_MAP_SEARCHREPLACE.put("ţ", "t");
		CONF_MAP_SEARCHREPLACE.put("Ţ", "t");
		CONF_MAP_SEARCHREPLACE.put("ú", "u");
		CONF_MAP_SEARCHREPLACE.put("Ú", "u");
		CONF_MAP_SEARCHREPLACE.put("ù", "u");
		CONF_MAP_SEARCHREPLACE.put("Ù", "u");
		CONF_MAP_SEARCHREPLACE.put("û", "u");
		CONF_MAP_SEARCHREPLACE.put("Û", "u");
		CONF_MAP_SEARCHREPLACE.put("ü", "ue");
		CONF_MAP_SEARCHREPLACE.put("Ü", "ue");
		CONF_MAP_SEARCHREPLACE.put("ů", "u");
		CONF_MAP_SEARCHREPLACE.put("Ů", "u");
		CONF_MAP_SEARCHREPLACE.put("ý", "y");
		CONF_MAP_SEARCHREPLACE.put("Ý", "y");
		CONF_MAP_SEARCHREPLACE.put("ÿ", "y");
		CONF_MAP_SEARCHREPLACE.put("Ÿ", "y");
		CONF_MAP_SEARCHREPLACE.put("ź", "z");
		CONF_MAP_SEARCHREPLACE.put("Ź", "z");
		CONF_MAP_SEARCHREPLACE.put("ż", "z");
		CONF_MAP_SEARCHREPLACE.put("Ż", "z");
		CONF_MAP_SEARCHREPLACE.put("ž", "z");
		CONF_MAP_SEARCHREPLACE.put("Ž", "z");
	}

	public static String normalizeSearchTerm(String search) {
		String norm;
		// Null and empty input are returned as they are.
		if (search == null || search.length() == 0) {
			norm = search;
		} else {
			norm = "";
			String oldChar;
			String newChar;
			for (int i = 0; i < search.length(); i++) {
				// substring
				oldChar = search.substring(i, i + 1);
				// Lookup is per single char, so only chars in the table are mapped, and mapped
				// chars are not lowercased again. Everything else is lowercased with the default
				// locale.
				newChar = CONF_MAP_SEARCHREPLACE.get(oldChar);
				if (newChar != null) {
					norm = norm.concat(newChar);
				} else {
					// lower case
					norm = norm.concat(oldChar.toLowerCase());
				}
			}
		}
		return norm;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isAllowedWebUrl(String str) {
		// Only checks that the string is longer than 4 chars; nothing about the scheme or the
		// format is checked.
		return str != null && str.length() > 4;
	}

	public static boolean isEmpty(String str) {
		return str == null || "".equals(str);
	}

	/** local part, '@', domain labels separated by dots, and a top level domain of two or more letters */
	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

	/**
	 * Checks that the string has the form of an e-mail address; null and empty give false.
	 */
	public static boolean verifyEmail(String email) {
		return isNotEmpty(email) && EMAIL_PATTERN.matcher(email).matches();
	}

	/**
	 * Hex SHA-1 (lower case, 40 chars) of the UTF-8 bytes of the text.
	 */
	public static String sha1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		byte[] hash = digest.digest(text.getBytes(UTF8));
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			hex.append(String.format(Locale.US, "%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * Upper-case first letters of the first maxLetters words, e.g. ("john ronald doe", 2) gives
	 * "JR". Null gives "".
	 */
	public static String extractCapitalFirstLetters(String text, int maxLetters) {
		StringBuilder letters = new StringBuilder();
		if (text != null) {
			for (String word : text.trim().split("\\s+")) {
				if (letters.length() >= maxLetters) {
					break;
				}
				if (word.length() > 0) {
					// code point, so letters outside the BMP are kept whole
					letters.append(new String(Character.toChars(word.codePointAt(0))).toUpperCase());
				}
			}
		}
		return letters.toString();
	}

	public static String REGEX_WIKI_REPLACEURL = "[^a-zA-Z0-9_\\-\\./]";
	public static Pattern REGEX_WIKI_REPLACEURL_PATTERN = Pattern
			.compile(REGEX_WIKI_REPLACEURL);

	public static String normalizeString(String old) {
		// Spaces become '_' first, then every char outside letters, digits, '_', '-', '.' and '/'
		// is removed. Example: "Café Roma" becomes "Caf_Roma". A null input throws.
		return old.replaceAll(" ", "_").replaceAll(
				REGEX_WIKI_REPLACEURL, "");
	}
	
	/**
	 * Creates the wiki file name version of a wiki name, cut to
	 * {@link #MAX_WIKI_FILE_LENGTH} characters if longer.
	 * @param wikiName non null wiki name
	 * @param appendHtmlExtension append ".html" if missing
	 * @return new file name
	 */
	public static String getWikiFileName(String wikiName, boolean appendHtmlExtension) {
		String fileName = normalizeString(wikiName);
		if(appendHtmlExtension && !fileName.endsWith(".html")) {
			fileName = fileName.concat(".html");
		}
		if(fileName.length() > MAX_WIKI_FILE_LENGTH) {
			fileName = getCutOffFilenameByLength(fileName);
		}
		return fileName;
	}

	/**
	 * Cuts of last part before file extension to shorten to destination length
	 */
	private static String getCutOffFilenameByLength(String origFileName) {
		// getWikiFileName only calls this for names over 101 chars. The kept tail runs from the
		// last '.'; with no '.' or a tail too long to keep, the name is simply cut. Either way
		// the result is always 100 characters long.
		final int lastPointPos = origFileName.lastIndexOf(".");
		final int lastPointLen = origFileName.length() - lastPointPos; 
		if (lastPointPos < 0 || lastPointLen > MAX_WIKI_FILE_LENGTH - 1) {
			return origFileName.substring(0, MAX_WIKI_FILE_LENGTH - 1);
		}
		// each length - extension length = cutoff pos. minus last character
		final int CUTOFF_LENGTH_POS = MAX_WIKI_FILE_LENGTH - lastPointLen - 1;
		
		return origFileName.substring(0, CUTOFF_LENGTH_POS) 
				+ origFileName.substring(lastPointPos);
	}

	public static String trim(String text, int length) {
		if (isNotEmpty(text)) {
			if (text.length() > length) {
				// One char is kept back for the ellipsis, so the result is exactly length chars
				// long. Example: trim("abcdef", 4) gives "abc…". A length of 0 or less makes
				// substring throw for any non-empty text longer than it.
				return text.substring(0, length - 1) + ELLIPSIS;
			}
		}
		return text;
	}

	public static String implode(List<?> list, String glue) {
		String out;
		if (list == null) {
			out = null;
		} else {
			out = "";
			int i = 0;
			for (Object object : list) {
				i++;
				// A null element throws. The glue goes only between elements, so an empty list
				// gives "".
				out = out.concat(object.toString());
				if (i < list.size()) {
					out = out.concat(glue);
				}
			}
		}
		return out;
	}

	public static String implode(String[] list, String glue) {
		String out = "";
		if (list == null) {
			out = null;
		} else {
			for (int i = 0; i < list.length; i++) {
				out += list[i];
				if (i < list.length - 1) {
					out += glue;
				}
			}
		}
		return out;
	}

	/**
	 * Opposite of {@link #implode(List, String)}: splits at each occurrence of the glue (taken
	 * literally). Returns a new modifiable list, or null for null or empty text.
	 */
	public static List<String> split(String text, String glue) {
		if (isEmpty(text)) {
			return null;
		}
		return new ArrayList<String>(Arrays.asList(text.split(Pattern.quote(glue))));
	}

	public static String formatMB(final long b) {
		final String s;
		// Zero is taken to mean an unknown size, so it shows as "? MB" rather than as a number.
		if (b == 0) {
			s = "? MB";
		} else {
			// The format is made lazily, once, with the default locale, and reused; the decimal
			// separator follows that locale. This shared field is not guarded against concurrent
			// first calls.
			if (mBnumberFormat == null) {
				mBnumberFormat = NumberFormat.getNumberInstance();
				mBnumberFormat.setMaximumFractionDigits(1);
				mBnumberFormat.setMinimumFractionDigits(1);
			}
			final double oneMb = 1024 * 1024;
			final long shownBytes;
			// Sizes under 11 KB are raised to 11 KB so that small files show as "0.0 MB" at the
			// least. Example: 11264 / 1048576 is about 0.0107, which formats as "0.0 MB", and 5 MB
			// shows as "5.0 MB".
			if (b < 11 * 1024L) {
				shownBytes = 11 * 1024L;
			} else {
				shownBytes = b;
			}
			final double mb = ((double) shownBytes) / oneMb;
			s = mBnumberFormat.format(mb) + " MB";
		}
		return s;
	}

	private static final String[] FILE_SIZE_UNITS = {"B", "kB", "MB", "GB", "TB"};

	/**
	 * Formats a byte count with decimal units (1 kB = 1000 B, as the map and wiki sizes are
	 * stored), e.g. 1500000 gives "1.5 MB" and 512 gives "512 B".
	 */
	public static String formatFileSize(long bytes) {
		if (bytes < 1000) {
			return bytes + " " + FILE_SIZE_UNITS[0];
		}
		double value = bytes;
		int unit = 0;
		// 999.95 and up would round to "1000.0", so it moves to the next unit
		while (value >= 999.95 && unit < FILE_SIZE_UNITS.length - 1) {
			value /= 1000;
			unit++;
		}
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(1);
		format.setMinimumFractionDigits(1);
		return format.format(value) + " " + FILE_SIZE_UNITS[unit];
	}

	/**
	 * Rewrites the file names of img src paths to their wiki file names.
	 */
	public static StringBuffer convertHtmlSource(String source)
			throws UnsupportedEncodingException {

		Pattern srcpattern = Pattern.compile("(<img[^>]+src=\")(.*?)(\")");
		// Greedy group 1 takes everything up to the last '/', so only the final segment is
		// renamed. Paths with no '/' are left unchanged.
		Pattern pathpattern = Pattern.compile("(.*)/([^/]+)$");

		Matcher matcher = srcpattern.matcher(source);

		// keep track of the source size for StringBuffer size
		StringBuffer output = new StringBuffer(source.length());

		while (matcher.find()) {

			String path = matcher.group(2);
			Matcher pathmatcher = pathpattern.matcher(path);
			String replacement;
			if (pathmatcher.find()) {
				final String pathprefix = pathmatcher.group(1);
				final String filename = pathmatcher.group(2);
				// The file name is URL-decoded before normalizing, so "%20" turns into a space and
				// then into '_', matching how getWikiFileName builds names from plain wiki names.
				final String parsedFilename = getWikiFileName(
						decodeWebViewUrl(filename), false);
				// This log line decodes with plain URLDecoder, which turns '+' into a space, so it
				// may differ from the decoded name actually used.
				Logger.d("StringHelper.convertHtmlSource","filename:" + filename + ",decoded:"
						+ URLDecoder.decode(filename, "UTF-8") + ",new:"
						+ parsedFilename);
				replacement = pathprefix + "/" + parsedFilename;
			} else {
				replacement = path;
			}
			// Group 1 and group 3 keep the original "<img ... src=\"" prefix and closing quote, so
			// only the path between them changes. The replacement text is read as a pattern, so a
			// '$' or '\' in it would be taken as a group reference or escape.
			matcher.appendReplacement(output, "$1" + replacement + "$3");
		}
		// add the rest of the tail string to the string buffer
		matcher.appendTail(output);

		return output;
	}

	/**
	 * Decodes a URL with {@link URLDecoder}, keeping '+' as a literal '+'
	 * by encoding it as '%2B' first.
	 */
	public static String decodeWebViewUrl(String url) {
		String s;
		try {
			// URLDecoder treats '+' as a space, so '+' is escaped first to come through unchanged.
			// Example: "a+b%20c" decodes to "a+b c".
			s = URLDecoder.decode(url.replace("+", "%2B"), UTF8);
		} catch (UnsupportedEncodingException e) {
			// An empty string is returned when the charset is not supported, so callers get ""
			// rather than null.
			s = "";
			Logger.e("StringHelper.decodeWebViewUrl",e);
		}
		return s;
	}
}
