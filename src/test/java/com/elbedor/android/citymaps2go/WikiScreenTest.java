/*
 * Robolectric tests of the wiki screen for the museum of ViennaMap. Setup launches the app through
 * to the main screen and closes it, registers the map, and writes an English article whose table
 * of contents has three entries. It then launches the main screen again for the tests to start
 * from. Each test gets the wiki screen from the intent that another screen started, via openWiki.
 * It checks the result through the URL the screen's WebView last loaded.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.activities.ViewPoiActivity;
import com.elbedor.android.lib.activities.ViewTocActivity;
import com.elbedor.android.lib.activities.ViewWikiActivity;
import com.elbedor.android.lib.maps.MapProvider;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The Vienna museum's Wikipedia article, as the map's English wiki pack holds it, and its table of contents. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WikiScreenTest {

	/**
	 * The contents block links History (1), Collection (2) and the nested Drawings (2.1). The h2
	 * and h3 ids match those anchors. This gives the three rows and the #Collection anchor the
	 * table-of-contents test expects.
	 */
	private static final String ARTICLE = "<html><body><div id=\"toc\"><ul>"
			+ "<li><a href=\"#History\"><span class=\"tocnumber\">1</span> <span class=\"toctext\">History</span></a></li>"
			+ "<li><a href=\"#Collection\"><span class=\"tocnumber\">2</span> <span class=\"toctext\">Collection</span></a>"
			+ "<ul><li><a href=\"#Drawings\"><span class=\"tocnumber\">2.1</span> <span class=\"toctext\">Drawings</span></a></li></ul></li>"
			+ "</ul></div><h2 id=\"History\">History</h2><p>Palace.</p><h2 id=\"Collection\">Collection</h2>"
			+ "<h3 id=\"Drawings\">Drawings</h3><p>Dürer.</p></body></html>";

	private CityMaps2GoActivity main;
	private File article;

	@Before
	public void startWithTheMapAndItsWiki() throws Exception {
		// The first launch, through to the main screen and closed again, comes before
		// ViennaMap.register(), which calls MapProvider.getInstance().
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		ViennaMap.register();
		// The wiki folder path and "vienna_en" are joined by plain concatenation, so
		// getLocalWikiDirectoryPath() is relied on to end with a separator.
		article = new File(MapProvider.getInstance().getLocalWikiDirectoryPath() + "vienna_en", "Albertina.html");
		// Commons IO creates the missing vienna_en folder before it writes the file.
		FileUtils.write(article, ARTICLE, "UTF-8");
		// The second launch starts with the map registered and the article already on disk.
		main = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get();
	}

	@Test
	public void readMoreOnTheMuseumOpensItsArticle() throws Exception {
		CityMaps2GoActivity.startViewPoiActivity(main, ViennaMap.MAP_ID, ViennaMap.MUSEUM, 0);
		ViewPoiActivity poi = AppStart.next(main, ViewPoiActivity.class).get();
		// Clicking the more button starts the wiki intent that openWiki then picks up.
		poi.findViewById(R.id.poi_more).performClick();

		ViewWikiActivity wiki = openWiki(poi);
		assertEquals("Albertina", wiki.getTitle().toString());
		// Opening the screen from the POI screen loads the article's file URI with no section
		// anchor.
		assertEquals(Uri.fromFile(article).toString(), loadedUrl(wiki));
	}

	@Test
	public void tableOfContentsTakesTheArticleToTheChosenSection() throws Exception {
		// Unlike the missing-article test, this call names the article file directly.
		CityMaps2GoActivity.startViewWikiActivity(main, ViennaMap.MAP_ID, ViennaMap.MUSEUM, null, "Albertina.html");
		ViewWikiActivity wiki = openWiki(main);

		shadowOf(wiki).clickMenuItem(R.id.menu_frag_toc);
		// Robolectric records the table-of-contents screen that the menu item started for a
		// result. Its intent is reused both to build that screen and to deliver the answer.
		ShadowActivity.IntentForResult toToc = shadowOf(wiki).getNextStartedActivityForResult();
		ViewTocActivity toc = Robolectric.buildActivity(ViewTocActivity.class, toToc.intent).setup().get();
		ListView rows = toc.findViewById(R.id.listsettings_list);
		// The three rows are History, Collection and the nested Drawings, so nested entries get
		// rows of their own.
		assertEquals(3, rows.getCount());
		// Position 1 is the second row, Collection, because positions count from zero.
		rows.performItemClick(null, 1, 1);

		assertTrue(toc.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(toc).getResultCode());
		// The result intent is handed back to the wiki screen with the same request intent, as the
		// system would deliver it.
		shadowOf(wiki).receiveResult(toToc.intent, Activity.RESULT_OK, shadowOf(toc).getResultIntent());
		assertEquals(Uri.fromFile(article) + "#Collection", loadedUrl(wiki));
	}

	@Test
	public void missingArticleIsReportedAndTheScreenCloses() throws Exception {
		// delete() returns true only if setup really wrote the file, so this also checks the
		// setup.
		assertTrue(article.delete());
		CityMaps2GoActivity.startViewWikiActivity(main, ViennaMap.MAP_ID, ViennaMap.MUSEUM, null, null);
		ViewWikiActivity wiki = openWiki(main);

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(wiki.getString(R.string.error_no_wiki_article), shadowOf(error).getMessage().toString());
		// The button click only queues work; AppStart.idle() lets it run before isFinishing is
		// checked.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.idle();
		assertTrue(wiki.isFinishing());
	}

	/** The wiki screen that the package-limited viewwiki intent started from a screen resolves to. */
	private static ViewWikiActivity openWiki(Activity from) throws InterruptedException {
		// getNextStartedActivity removes the intent it returns, so each started screen is seen
		// only once. It gives null if nothing was started.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(CityMaps2GoActivity.ACTION_VIEWWIKI, next.getAction());
		// Resolving through the package manager checks that the intent's action and package lead
		// to ViewWikiActivity itself.
		assertEquals(ViewWikiActivity.class.getName(), next.resolveActivity(from.getPackageManager()).getClassName());
		// setup() takes the screen through create, start and resume. idle() then runs what those
		// steps queued on the main looper.
		ViewWikiActivity wiki = Robolectric.buildActivity(ViewWikiActivity.class, next).setup().get();
		AppStart.idle();
		return wiki;
	}

	private static String loadedUrl(ViewWikiActivity wiki) {
		// The Robolectric WebView shadow records the last URL passed to loadUrl.
		return shadowOf((WebView) wiki.findViewById(R.id.fragment_viewwiki_web)).getLastLoadedUrl();
	}
}
