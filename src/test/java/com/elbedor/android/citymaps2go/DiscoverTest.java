/*
 * Each test clears the app's singletons, starts a local hub server in a fresh folder, points the
 * static hub URL at it and registers one destination tag. Tests then put messages, tags or places
 * on that server, pull them into the content provider with the hub sync adapter, and build
 * DiscoverActivity to inspect its lists. The sync adapter runs on its own thread while the main
 * looper is idled, as the device's sync manager would run it. Robolectric does no layout, so every
 * list is measured and laid out by hand before its children are read.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.entities.HubUserTag;
import com.elbedor.android.lib.hub.requests.IAmOnLocationRequest;
import com.elbedor.android.lib.hub.sync.HubSyncAdapter;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.TagSelectionStoryActivity;
import com.elbedor.android.lib.ui.fragments.WebStoryFragment;
import com.elbedor.android.lib.ui.views.WebStoryTabLayout;
import com.elbedor.android.lib.ui.views.WebStoryViewPager;
import com.elbedor.stubs.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Discover against the stand-in hub: the stream, bookmarks, a destination's messages, interests and stories. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = DiscoverTest.DeviceWebView.class)
public class DiscoverTest {

	/**
	 * Id of the destination tag that startTheHub registers; each message is tagged with it,
	 * beInVienna reports it as the user's location, and the interests test expects it back as the
	 * selected tag.
	 */
	private static final long VIENNA = 5;

	/** A device's WebView restores nothing from a null state, as an article page's first start hands it; Robolectric's throws. */
	@Implements(WebView.class)
	public static class DeviceWebView extends ShadowWebView {
		@Implementation
		@Override
		protected WebBackForwardList restoreState(Bundle inState) {
			// A null bundle returns null without reaching the shadow, and any other bundle is
			// handed on to Robolectric's own restoreState.
			return inState == null ? null : super.restoreState(inState);
		}
	}

	/**
	 * Gives each test's server a fresh root, which JUnit deletes after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInServer server;
	private Application app;
	private ContentResolver cr;

	@Before
	public void startTheHub() throws Exception {
		// Runs first so that singletons and provider databases left by the previous test in the
		// same sandbox are not reused.
		AppStart.newProcess();
		server = StandInServer.start(folder.getRoot());
		// HUB_URL is a static, so each test sets it again here;
		// aWebStoryLeftWhileItsPlacesLoadClosesWhenTheHubFails moves it to another path partway
		// through.
		ElbedorBuildConfig.HUB_URL = server.getUrl() + "hub/";
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		// The tag carries the map id of ViennaMap, which the destinations row needs to match this
		// destination against the map whose bounds Discover is given.
		server.getHub().putTag(new JSONObject().put("id", VIENNA).put("type", "Destination").put("name_en", "Vienna").put("mapId", ViennaMap.MAP_ID));
	}

	@After
	public void stopTheHub() {
		// HUB_URL still names this stopped server until the next test's setup overwrites it.
		server.stop();
	}

	/**
	 * Ids run from 1 to count, so the titles are "Story 1" to "Story count"; a count of 0 puts
	 * nothing.
	 */
	private void putMessages(int count, String type, JSONArray uniqueIds) throws Exception {
		for (int id = 1; id <= count; id++) {
			putMessage(id, type, uniqueIds);
		}
	}

	private void putMessage(int id, String type, JSONArray uniqueIds) throws Exception {
		// The story and cover URLs are server paths ending in the id. uniqueIds names the places a
		// story lists, for example 777 in the places test, and tagIds ties every message to
		// Vienna.
		server.getHub().putMessage(new JSONObject().put("id", id).put("type", type).put("title", "Story " + id)
				.put("url", server.getUrl() + "story/" + id).put("bgImageUrl", server.getUrl() + "cover/" + id)
				.put("uniqueIds", uniqueIds).put("tagIds", new JSONArray().put(VIENNA)));
	}

	/** The user was in Vienna: the hub delivers its messages, which a sync brings. */
	private void beInVienna() throws Exception {
		List<Object> answer = new ArrayList<>();
		// Both the success and the error callback add to answer, so the wait below ends on any
		// reply from the hub, not only a successful one.
		ElbedorHub.getInstance(app).query(new IAmOnLocationRequest(VIENNA, answer::add, answer::add));
		until(() -> !answer.isEmpty());
		// The location report alone leaves the local database unchanged; the sync is what stores
		// the messages that the hub now delivers.
		sync();
	}

	private void sync() throws Exception {
		// Syncs the hub account with empty extras, the same call runSyncsUntil makes when the
		// system asks for a sync.
		Thread sync = new Thread(() -> new HubSyncAdapter(app, true).onPerformSync(ElbedorHub.getInstance(app).getAccount(), new Bundle(),
				HubContract.getContentAuthority(), null, new SyncResult()));
		sync.start();
		// Main looper work posted by the sync can run while the thread is alive, and the method
		// returns only after the sync has finished.
		while (sync.isAlive()) {
			AppStart.idle();
		}
	}

	private static void until(BooleanSupplier done) throws Exception {
		// Up to 400 rounds, each sleeping at least 25 ms in AppStart.idle, so the wait is at least
		// about ten seconds before it gives up.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			AppStart.idle();
		}
		// A condition that is still false fails here with no message.
		assertTrue(done.getAsBoolean());
	}

	private DiscoverActivity openDiscover() throws Exception {
		return openDiscover(null);
	}

	/** Discover as the map screen opens it, with the bounds the map showed. */
	private DiscoverActivity openDiscover(BoundingBox mapBounds) throws Exception {
		// Built with setup, so the activity is created, started and resumed; the idle afterwards
		// lets its first loads post their results.
		DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class, DiscoverActivity.getDefaultIntent(app, mapBounds)).setup().get();
		AppStart.idle();
		return discover;
	}

	private static List<String> destinations(DiscoverActivity discover) {
		RecyclerView row = discover.findViewById(R.id.rv_discover_destinations_list);
		// The row is 2000 pixels wide so that every destination gets a bound child. The names keep
		// the adapter's order, which theDestinationsRowLeadsWithTheMapShownThenTheUsersPicks
		// asserts.
		row.measure(0, 0);
		row.layout(0, 0, 2000, 48);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < row.getChildCount(); i++) {
			names.add(((TextView) row.getChildAt(i)).getText().toString());
		}
		return names;
	}

	/** The titles of the cards of the message list now showing (the ad card has none), sorted. */
	private static List<String> cards(DiscoverActivity discover) throws Exception {
		AppStart.idle();
		RecyclerView list = discover.findViewById(R.id.rv_discover_message_list);
		list.measure(0, 0);
		// A list 20000 pixels tall binds every card, not just those that would fit on one screen.
		list.layout(0, 0, 360, 20000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.discover_title);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		// Sorted by string order, so the assertions do not depend on how the list orders its
		// cards; "Story 10" would sort before "Story 2", which is why the tests compare at most
		// three titles.
		titles.sort(null);
		return titles;
	}

	private static RecyclerView.ViewHolder card(DiscoverActivity discover, int position) {
		// Returns null for a position that is not laid out, so callers lay out the list with cards
		// first.
		return ((RecyclerView) discover.findViewById(R.id.rv_discover_message_list)).findViewHolderForAdapterPosition(position);
	}

	/** Opens the story of the card with that title. */
	private static Fragment open(DiscoverActivity discover, String title) throws Exception {
		// Lays out the list so that its children exist to be searched.
		cards(discover);
		RecyclerView list = discover.findViewById(R.id.rv_discover_message_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView card = list.getChildAt(i).findViewById(R.id.discover_title);
			if (card != null && title.equals(card.getText().toString())) {
				// Every card with a matching title is clicked. If none matches, nothing is clicked
				// and story returns whatever the container holds, which may be null.
				list.getChildAt(i).performClick();
			}
		}
		return story(discover);
	}

	private static Fragment story(DiscoverActivity discover) throws Exception {
		AppStart.idle();
		// Null means no story is showing, which is how the tests check that back or a cancelled
		// result closed it.
		return discover.getSupportFragmentManager().findFragmentById(R.id.fl_discover_content_container);
	}

	@Test
	public void theStreamShowsTheUsersMessagesSeenAndOpensOne() throws Exception {
		putMessages(2, "WEB", new JSONArray());
		beInVienna();
		// The synced messages start unseen; the assertion after Discover opens shows that listing
		// them marks them seen.
		assertEquals(2, HubMessage.queryNumberOfUnseenMessages(cr));

		DiscoverActivity discover = openDiscover();
		assertEquals(List.of("Story 1", "Story 2"), cards(discover));
		assertEquals(0, HubMessage.queryNumberOfUnseenMessages(cr));
		assertEquals(List.of("Vienna"), destinations(discover));

		card(discover, 1).itemView.performClick();
		Fragment story = story(discover);
		assertTrue(story instanceof WebStoryFragment);
		assertEquals("Vienna", ((TextView) story.getView().findViewById(R.id.tv_webstory_top_view_location)).getText().toString());
		discover.onBackPressed();
		// Back removes the story fragment and leaves Discover showing its list.
		assertEquals(null, story(discover));
	}

	@Test
	public void theDestinationsRowLeadsWithTheMapShownThenTheUsersPicks() throws Exception {
		// Setup fills the map catalogue, which the MapManager lookup of the Vienna map below
		// needs.
		AppStart.launch(); // the catalogue of maps
		server.getHub().putTag(new JSONObject().put("id", 6).put("type", "Destination").put("name_en", "Berlin").put("mapId", 4));
		sync();
		// Makes Berlin the user's own pick, so it leads the row when Discover has no map bounds.
		HubUserTag.setSelected(cr, HubTag.queryByLocalId(cr, 6), true);

		assertEquals(List.of("Berlin", "Vienna"), destinations(openDiscover()));
		BoundingBox vienna = MapManager.getInstance().getAvailableMap(ViennaMap.MAP_ID).detectLargestBox();
		// With the bounds of the Vienna map, the destination of the map shown comes before the
		// user's pick.
		assertEquals(List.of("Vienna", "Berlin"), destinations(openDiscover(vienna)));
	}

	@Test
	public void aBookmarkedMessageIsInTheBookmarksAndADeletedOneGone() throws Exception {
		putMessages(3, "WEB", new JSONArray());
		beInVienna();
		DiscoverActivity discover = openDiscover();
		cards(discover);
		// The title is read before the click, because the test does not assume which story sits at
		// a given position.
		String bookmarked = ((TextView) card(discover, 1).itemView.findViewById(R.id.discover_title)).getText().toString();
		card(discover, 1).itemView.findViewById(R.id.btn_bookmark).performClick();
		cards(discover);
		String deleted = ((TextView) card(discover, 0).itemView.findViewById(R.id.discover_title)).getText().toString();
		card(discover, 0).itemView.findViewById(R.id.discover_item_delete).performClick();
		List<String> left = new ArrayList<>(List.of("Story 1", "Story 2", "Story 3"));
		// For example, if "Story 2" is deleted, the expected list is "Story 1", "Story 3".
		left.remove(deleted);
		assertEquals(left, cards(discover));

		Toolbar toolbar = discover.findViewById(R.id.discover_navigation_toolbar);
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_bookmarks, 0));
		assertEquals(List.of(bookmarked), cards(discover));
		assertEquals("Bookmarks", toolbar.getTitle().toString());

		discover.finish();
		// A new Discover still leaves out the deleted story, so the deletion was stored and not
		// only hidden from the list.
		assertEquals(left, cards(openDiscover()));
	}

	@Test
	public void aDestinationsMessagesPageOn() throws Exception {
		putMessages(12, "WEB", new JSONArray());
		// Only synced, with no location report, so the messages reach Discover through the
		// destination chosen below.
		sync();
		DiscoverActivity discover = openDiscover();
		discover.findViewById(R.id.btn_destinations).performClick();
		AppStart.idle();
		RecyclerView destinations = discover.findViewById(R.id.rv_discover_destinations_list);
		destinations.measure(0, 0);
		destinations.layout(0, 0, 360, 640);
		destinations.getChildAt(0).performClick();

		until(() -> {
			RecyclerView list = discover.findViewById(R.id.rv_discover_message_list);
			if (list != null && list.getAdapter() != null) {
				list.measure(0, 0);
				list.layout(0, 0, 360, 640);
				// Scrolling to the bottom on every round lets the list ask for its next page until
				// all twelve messages are loaded.
				list.scrollBy(0, 10000);
			}
			// The expected item count is thirteen, one more than the messages put on the hub.
			return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 12 + 1;
		});
	}

	@Test
	public void withoutMessagesTheFirstOnesAreAskedForAndSynced() throws Exception {
		putMessages(5, "WEB", new JSONArray());
		DiscoverActivity discover = openDiscover();
		// Discover asks for the first messages by itself; the test waits until the preference
		// holds state 2.
		until(() -> PreferenceHelper.getInstance(app).getFirstMessagesState() == 2);
		ShadowContentResolver.Status requested = ShadowContentResolver.getStatus(ElbedorHub.getInstance(app).getAccount(),
				HubContract.getContentAuthority());
		// Robolectric only records the sync request, so the sync call below does the work that
		// Android's sync manager would.
		assertTrue(requested.syncRequests > 0);

		sync();
		// Five messages are on the hub, but only three show after this first sync.
		assertEquals(List.of("Story 1", "Story 2", "Story 3"), cards(discover));
	}

	@Test
	public void aPickedInterestIsStoredAsTheUsersTag() throws Exception {
		// Brings the Vienna tag into the database so that the interests screen has it to offer.
		sync();
		DiscoverActivity discover = openDiscover();
		discover.findViewById(R.id.btn_interests).performClick();
		TagSelectionStoryActivity interests = Robolectric.buildActivity(TagSelectionStoryActivity.class,
				shadowOf(discover).getNextStartedActivity()).setup().get();
		ListView tags = interests.findViewById(R.id.tagSelectionList);
		assertEquals("Vienna", tags.getItemAtPosition(0));
		tags.performItemClick(tags.getChildAt(0), 0, 0);

		List<HubTag> selected = HubTag.querySelected(cr, HubTag.TagType.Destination, null);
		assertEquals(1, selected.size());
		assertEquals(Long.valueOf(VIENNA), selected.get(0).getId());
	}

	@Test
	public void aWebStoryListsItsPlacesFromTheHub() throws Exception {
		// App setup provides the place categories, which the hub place's offlineCategoryId 3
		// refers to.
		AppStart.launch(); // the places' categories come from the app's setup
		server.getHub().putPoi(new JSONObject().put("uniqueId", 777).put("name", "Opera").put("lat", 48.2030).put("lng", 16.3690)
				.put("type", "POI").put("offlineCategoryId", 3));
		putMessages(1, "WEB", new JSONArray().put(777));
		beInVienna();
		DiscoverActivity discover = openDiscover();
		View root = open(discover, "Story 1").getView();

		assertEquals("1 place", ((WebStoryTabLayout) root.findViewById(R.id.tl_webstory)).getTabAt(0).getText().toString());
		RecyclerView places = root.findViewById(R.id.rv_webstory_list);
		// The places are loaded after the tab shows its count, so the test waits for the adapter
		// to hold the one place.
		until(() -> places.getAdapter() != null && places.getAdapter().getItemCount() == 1);
		places.measure(0, 0);
		places.layout(0, 0, 360, 640);
		assertEquals("Opera", ((TextView) places.getChildAt(0).findViewById(R.id.tv_webstory_item_title)).getText().toString());
		// Loading the story also stored the hub place locally under its unique id.
		assertNotNull(PlaceFactory.queryByUniqueId(cr, 777L, null));
		places.getChildAt(0).performClick();
		assertEquals(PoiActivity.class.getName(), shadowOf(discover).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWebStoryLeftWhileItsPlacesLoadClosesWhenTheHubFails() throws Exception {
		putMessages(1, "WEB", new JSONArray().put(777));
		beInVienna();
		DiscoverActivity discover = openDiscover();
		// Changed after Discover has its messages, so only the story's place request goes to a
		// path where the test expects the hub to fail.
		ElbedorBuildConfig.HUB_URL = server.getUrl() + "gone/";
		View root = open(discover, "Story 1").getView();
		until(() -> root.findViewById(R.id.rl_no_internet).getVisibility() == View.VISIBLE);

		root.findViewById(R.id.tv_retry).performClick();
		discover.onBackPressed();
		// Ten idles give the retried request time to end after the story is left.
		for (int i = 0; i < 10; i++) {
			AppStart.idle();
		}
		assertEquals(null, story(discover));
	}

	@Test
	public void aMessageOpensTheStoryPageOfItsType() throws Exception {
		// One message of each type, with ids 1 to 3, so each title tells which page to expect.
		putMessage(1, "TUTORIAL", new JSONArray());
		putMessage(2, "MONETIZATION", new JSONArray());
		putMessage(3, "FEEDBACK", new JSONArray());
		beInVienna();
		DiscoverActivity discover = openDiscover();

		View tutorial = open(discover, "Story 1").getView();
		tutorial.findViewById(R.id.iv_tutorial_next).performClick();
		// The tutorial's next button moves its pager from page 0 to page 1.
		assertEquals(1, ((ViewPager) tutorial.findViewById(R.id.vp_tutorial)).getCurrentItem());
		discover.onBackPressed();

		View monetization = open(discover, "Story 2").getView();
		// The monetization page loads the message's URL into its own WebView.
		assertEquals(server.getUrl() + "story/2", shadowOf((WebView) monetization.findViewById(R.id.monetization_webview)).getLastLoadedUrl());
		discover.onBackPressed();

		open(discover, "Story 3");
		ShadowActivity.IntentForResult mail = shadowOf(discover).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, mail.intent.getAction());
		// Cancelling the mail chooser that the feedback message starts also closes its story.
		shadowOf(discover).receiveResult(mail.intent, Activity.RESULT_CANCELED, null);
		assertEquals(null, story(discover));
	}

	@Test
	public void aWebStoryWithoutPlacesDisablesItsPlacesTab() throws Exception {
		putMessages(1, "WEB", new JSONArray());
		beInVienna();
		DiscoverActivity discover = openDiscover();
		View root = open(discover, "Story 1").getView();

		WebStoryTabLayout tabs = root.findViewById(R.id.tl_webstory);
		// With no uniqueIds the story has no places; its places tab gets a custom view and the
		// pager opens on page 1, not on page 0.
		assertNotNull(tabs.getTabAt(0).getCustomView());
		assertEquals(1, ((WebStoryViewPager) root.findViewById(R.id.vp_webstory)).getCurrentItem());
	}
}

