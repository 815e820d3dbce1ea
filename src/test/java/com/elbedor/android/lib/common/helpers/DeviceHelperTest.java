/*
 * Checks language selection. Content takes the default locale's language when the app supports it
 * and falls back to English otherwise. The UI language follows the resource qualifiers. The locale
 * is restored after each test.
 */
package com.elbedor.android.lib.common.helpers;

import static org.junit.Assert.assertEquals;

import com.elbedor.android.lib.common.Language;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** Content and user interface come in the device's language where the app has it, else English. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {

	private final Locale before = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(before);
	}

	@Test
	public void deviceLanguageOrEnglish() {
		Locale.setDefault(Locale.GERMANY);
		assertEquals(Language.DE, DeviceHelper.getCurrentLanguage());
		// Portuguese is not among the app's languages, so Brazil's locale falls back to English.
		Locale.setDefault(new Locale("pt", "BR"));
		assertEquals(Language.EN, DeviceHelper.getCurrentLanguage());
		// Switching the resource qualifiers to Italian is what the UI language is read from here.
		RuntimeEnvironment.setQualifiers("it");
		assertEquals("it", DeviceHelper.getCurrentUILanguageConstant().getUiLang());
	}
}
