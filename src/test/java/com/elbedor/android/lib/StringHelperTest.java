/*
 * Plain JUnit without Robolectric, so these StringHelper methods need no Android context.
 */
package com.elbedor.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The lists, sizes and wiki file names the geofences, the map downloads and the wiki keep as text. */
public class StringHelperTest {

	@Test
	public void splitGivesAListThatGrows() {
		// Adding to the result must work, so split must not return a fixed-size list such as
		// Arrays.asList, which throws on add.
		List<String> ids = StringHelper.split("12,7", ",");
		ids.add("3");
		assertEquals(Arrays.asList("12", "7", "3"), ids);
		assertEquals("12,7,3", StringHelper.implode(ids, ","));
		// An empty input gives null rather than an empty list, so callers have to check for null.
		assertNull(StringHelper.split("", ","));
	}

	@Test
	public void longWikiFileNamesAreCutTo100Characters() {
		String name = "a".repeat(120);
		assertEquals(name.substring(0, 100), StringHelper.getWikiFileName(name, false));
		// With the extension, the 100-character limit includes ".html": 95 + 5 = 100.
		assertEquals("a".repeat(95) + ".html", StringHelper.getWikiFileName(name, true));
	}

	@Test
	public void fileSizesInDecimalUnits() {
		Locale before = Locale.getDefault();
		// The US locale fixes the decimal point as '.'. The finally block restores the old default
		// for later tests.
		Locale.setDefault(Locale.US);
		try {
			assertEquals("512 B", StringHelper.formatFileSize(512));
			// The units are decimal: 12500000 / 1000000 = 12.5 MB.
			assertEquals("12.5 MB", StringHelper.formatFileSize(12500000));
		} finally {
			Locale.setDefault(before);
		}
	}
}
