package com.elbedor.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The lists and sizes the geofences and the map downloads keep as text. */
public class StringHelperTest {

	@Test
	public void splitGivesAListThatGrows() {
		List<String> ids = StringHelper.split("12,7", ",");
		ids.add("3");
		assertEquals(Arrays.asList("12", "7", "3"), ids);
		assertEquals("12,7,3", StringHelper.implode(ids, ","));
		assertNull(StringHelper.split("", ","));
	}

	@Test
	public void fileSizesInDecimalUnits() {
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			assertEquals("512 B", StringHelper.formatFileSize(512));
			assertEquals("12.5 MB", StringHelper.formatFileSize(12500000));
		} finally {
			Locale.setDefault(before);
		}
	}
}
