package com.elbedor.android.lib.common.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.os.ConfigurationCompat;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.Language;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Static facts about the device and the user's language, and starts of outside apps (mail, store,
 * browser, dialer). Not to be confused with com.elbedor.android.util.renderer.DeviceHelper, the
 * renderer's per-instance device data.
 */
public final class DeviceHelper {

	/** Where the help and copyright pages are bundled, one folder per language code. */
	private static final String HELP_ASSETS_DIR = "lib/help";

	private static final String SUPPORT_EMAIL = "support@mail.example";

	private DeviceHelper() {
	}

	/**
	 * The language of the content (map data columns, Wikipedia, hub texts): the default locale's
	 * language when the app has it, otherwise EN.
	 */
	public static Language getCurrentLanguage() {
		// The default locale can differ from the resources' locale, which
		// getCurrentUILanguageConstant reads.
		return toLanguage(Locale.getDefault());
	}

	/**
	 * The language the app's screens are shown in: the locale of the app's resources when the app
	 * runs, otherwise the default locale; EN for languages the app does not have.
	 */
	public static Language getCurrentUILanguageConstant() {
		CityMaps2GoApplication app = CityMaps2GoApplication.get();
		if (app != null) {
			// get(0) is the configuration's first-preferred locale.
			Locale locale = ConfigurationCompat.getLocales(app.getResources().getConfiguration()).get(0);
			if (locale != null) {
				return toLanguage(locale);
			}
		}
		return toLanguage(Locale.getDefault());
	}

	/**
	 * The language of the bundled HTML pages (file:///android_asset/lib/help/&lt;lang&gt;/): the UI
	 * language when a folder for it is bundled, otherwise EN.
	 */
	public static Language getBundledHTMLLanguageConstant() {
		Language uiLanguage = getCurrentUILanguageConstant();
		CityMaps2GoApplication app = CityMaps2GoApplication.get();
		// EN needs no asset check, being the fallback anyway. Without the app object, the UI
		// language is returned unchecked.
		if (uiLanguage == Language.EN || app == null) {
			return uiLanguage;
		}
		try {
			// Lists the folder names under lib/help; a language counts as bundled when its code,
			// e.g. "de", is among them. An IOException falls through to EN.
			String[] bundled = app.getAssets().list(HELP_ASSETS_DIR);
			if (bundled != null && Arrays.asList(bundled).contains(uiLanguage.getLang())) {
				return uiLanguage;
			}
		} catch (IOException e) {
			Logger.w("DeviceHelper.getBundledHTMLLanguageConstant", e);
		}
		return Language.EN;
	}

	/** The language of the help and copyright pages, which are bundled HTML. */
	public static Language getHelpAndCopyrightLanguage() {
		return getBundledHTMLLanguageConstant();
	}

	/**
	 * Whether Discover (stories, messages, geofence notifications) runs on this device: it needs
	 * Android 5.0 (Lollipop) or later.
	 */
	public static boolean supportsDiscover() {
		// Lollipop is API level 21.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/** Density-independent pixels to pixels, rounded, by the screen's density. */
	public static int dpToPx(int dp) {
		// Uses the system resources, so the device's density applies. Example: 16 dp at density
		// 1.5 gives 24 px; at 2.0, 32 px.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * A mail to support with the given subject and text (defaults when null), followed by the app
	 * and device data support needs.
	 */
	public static Intent getSupportIntent(Activity activity, String subject, String text) {
		return getSupportIntent(activity, subject, text, null);
	}

	/**
	 * As {@link #getSupportIntent(Activity, String, String)}; extraInfo, when given, is added to
	 * the app and device data (e.g. the map the question is about).
	 */
	public static Intent getSupportIntent(Activity activity, String subject, String text, String extraInfo) {
		// The defaults come from the activity's resources, in its language.
		String mailSubject = subject != null ? subject : activity.getString(R.string.contact_elbedor_support);
		String mailText = text != null ? text : activity.getString(R.string.contact_elbedor_support_email_text);

		StringBuilder body = new StringBuilder(mailText);
		// Three blank lines and a dash rule separate the user's text from the data support reads.
		body.append("\n\n\n----------\n")
				.append("App: ").append(ElbedorBuildConfig.getApplicationId())
				.append(' ').append(ElbedorBuildConfig.getVersionName())
				.append(" (").append(ElbedorBuildConfig.getVersionCode()).append(")\n")
				.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
				.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
				.append("Language: ").append(Locale.getDefault().toString()).append('\n');
		if (extraInfo != null) {
			body.append(extraInfo).append('\n');
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		// This type lets the chooser offer mail apps.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
		intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
		intent.putExtra(Intent.EXTRA_TEXT, body.toString());
		return intent;
	}

	/**
	 * Starts an intent meant for another app; when no app takes it, says so in a toast instead of
	 * crashing. Outside an activity the intent gets a new task.
	 */
	public static void startImplicitIntent(Context context, Intent intent) {
		// A null context or intent does nothing, without a toast.
		if (context == null || intent == null) {
			return;
		}
		// A non-activity context cannot start an activity without FLAG_ACTIVITY_NEW_TASK. The flag
		// is added to the caller's own intent.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.w("DeviceHelper.startImplicitIntent", "no app for " + intent, e);
			Toast.makeText(context, R.string.common_error_occured, Toast.LENGTH_SHORT).show();
		}
	}

	/** Whether the device has telephony, so a phone number can be dialled. */
	public static boolean isAbleToMakeCalls(Context context) {
		// False on devices without telephony, e.g. Wi-Fi-only tablets.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/** Whether an app with the given package name is installed. */
	public static boolean isAppInstalled(Context context, String packageName) {
		// Null counts as not installed.
		if (packageName == null) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Whether a network connection is up. */
	public static boolean isOnline(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		// Null when no network is active.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Opens this app's page in the store it came from (ElbedorBuildConfig.getReviewStore()): the
	 * store app when it is there, otherwise the store's web page.
	 */
	public static void openStoreForReview(Activity activity) {
		String packageName = ElbedorBuildConfig.getApplicationId();
		String appUri;
		String webUri;
		// An unknown store value is treated like "play".
		switch (ElbedorBuildConfig.getReviewStore()) {
			case "amazon":
				appUri = "amzn://apps/android?p=" + packageName;
				webUri = "https://www.amazon.com/gp/mas/dl/android?p=" + packageName;
				break;
			case "samsung":
				appUri = "samsungapps://ProductDetail/" + packageName;
				webUri = "https://galaxystore.samsung.com/detail/" + packageName;
				break;
			case "huawei":
				appUri = "appmarket://details?id=" + packageName;
				webUri = "https://appgallery.huawei.com/app/search?keyword=" + packageName;
				break;
			case "play":
			default:
				appUri = "market://details?id=" + packageName;
				webUri = "https://play.google.com/store/apps/details?id=" + packageName;
				break;
		}
		try {
			// A missing store app falls back to the web page. That goes through
			// startImplicitIntent, so a missing browser gives a toast instead of a crash.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
		} catch (ActivityNotFoundException e) {
			startImplicitIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
		}
	}

	/**
	 * Fits a toolbar search view to the app's dark toolbar: full width, white text and icons, a
	 * light hint, the search key on the keyboard and the holo-dark search field underline.
	 */
	public static void styleSearchView(SearchView searchView, Activity activity) {
		if (searchView == null || activity == null) {
			return;
		}
		// Lifts SearchView's default maximum width so the field fills the toolbar.
		searchView.setMaxWidth(Integer.MAX_VALUE);
		searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		TextView text = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
		if (text != null) {
			text.setTextColor(Color.WHITE);
			// Alpha 0xB3 (179 of 255) makes the hint about 70% opaque white.
			text.setHintTextColor(Color.argb(0xB3, 0xFF, 0xFF, 0xFF));
		}
		// Each child lookup is null-checked, and a missing child is skipped.
		View plate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
		if (plate != null) {
			plate.setBackground(activity.getResources().getDrawable(R.drawable.textfield_search_default_holo_dark, activity.getTheme()));
		}
		tintWhite(searchView.findViewById(androidx.appcompat.R.id.search_close_btn));
		tintWhite(searchView.findViewById(androidx.appcompat.R.id.search_mag_icon));
		tintWhite(searchView.findViewById(androidx.appcompat.R.id.search_button));
	}

	/**
	 * Null and non-ImageView views are ignored. SRC_IN keeps the icon's shape and paints it white.
	 */
	private static void tintWhite(View view) {
		if (view instanceof ImageView) {
			((ImageView) view).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		}
	}

	/** The app's language for a locale; EN for languages the app does not have. */
	private static Language toLanguage(Locale locale) {
		// Only the language part counts: de_AT and de_CH both give DE, and pt gives EN.
		String code = locale.getLanguage();
		for (Language language : Language.values()) {
			if (language.getLang().equals(code)) {
				return language;
			}
		}
		return Language.EN;
	}
}
