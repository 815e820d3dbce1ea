/*
 * Shows one point of interest, or an address attached to it: its name, type and boundary, booking
 * prices and stars, rows for address, hours, website, phone and wiki abstract, and buttons to
 * bookmark and pin it. onCreateView works out the map, poi and address ids and loads the Poi and
 * optional AddressLocation. onActivityCreated wires the more and book buttons, and onResume fills
 * every view from the loaded objects. The bookmark and pin listeners write the toggled flag, then
 * updateButtonLabels reads both flags back from PoiProvider, so the fields and labels follow what
 * was stored.
 */
package com.elbedor.android.lib.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.NotificationHelper;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.db.LocalDataProvider;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.exceptions.ElbedorException;
import com.elbedor.android.lib.maps.AddonEntry;
import com.elbedor.android.lib.maps.AddressLocation;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.WikipediaEntry;

import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;
import org.mapsforge.android.maps.MapActivity;

public class ViewPoiFragment extends MapActivity {

	/**
	 * Name length limit in landscape, used only when the poi has a booking rating above zero; see
	 * setPoiName.
	 */
	private static final int CONF_LENGTH_POINAME_VIEWPOI_LANDSCAPE = 43;

	/**
	 * The booking URLs are built in the book click as domain + this prefix + the entry's booking
	 * url + CONF_URL_BOOKING_POSTFIX + device label.
	 */
	public static final String CONF_URL_BOOKING_PREFIX = "hotel/";

	public static final String CONF_URL_BOOKING_DOMAIN_WEB = "http://www.booking.com/";

	public static final String CONF_URL_BOOKING_DOMAIN_MOBILE = "http://m.booking.com/";

	/**
	 * Ends in "label=" so the device label ("Android_Tablet" or "Android_Phone") can be appended
	 * directly.
	 */
	private static final String CONF_URL_BOOKING_POSTFIX = "?aid=BOOKING_AFFILIATE_ID&label=";

	public static final String CONF_URL_BOOKING_LISTPREFIX = "searchresults.html?aid=BOOKING_AFFILIATE_ID";

	/**
	 * Characters kept from the wiki abstract, passed to StringHelper.trim in onResume.
	 */
	private static final int CONF_LENGTH_VIEWPOI_WIKIABSTRACT = 240;

	/**
	 * Name length limit in portrait, used instead of the landscape limit when the orientation is
	 * portrait.
	 */
	private static final int CONF_LENGTH_POINAME_VIEWPOI = 20;

	/**
	 * A value of 0 means the id is not set yet; onCreateView then falls back to the intent extras.
	 */
	private int mapId = 0;

	private long poiId = 0;

	/**
	 * Stays 0 when the screen is for the poi itself rather than one of its addresses.
	 */
	private long addressId = 0;

	/**
	 * Stays null if loading fails in onCreateView; onResume checks this before touching any view.
	 */
	private Poi poi;

	/**
	 * Found in onActivityCreated; onResume changes its visibility and text.
	 */
	Button more;

	Button book;

	private Button bookmarkButton;

	private Button pinnedButton;

	/**
	 * Cached from the store by updateButtonLabels; the listeners send the inverse of these values
	 * to toggle them.
	 */
	private boolean bookmarked;

	private boolean pinned;

	/**
	 * Rebuilt on every onResume; getDetailRowView reads entries by index.
	 */
	private List<Detail> details;

	/**
	 * Kept from onCreateView so that getDetailRowView can inflate rows later.
	 */
	private LayoutInflater inflater;
	
	/**
	 * Set only when addressId is non-zero and the lookup succeeds; its coordinates and label then
	 * take the place of the poi's.
	 */
	private AddressLocation address;

	/**
	 * Toggles the bookmark and keeps the current pin state, using the address coordinates when an
	 * address is shown.
	 */
	private View.OnClickListener BookmarkListener = new View.OnClickListener() {

		public void onClick(View v) {
			Logger.v("BookmarkListener.onClick");
			double lat,lng;
			final Poi poi = getPoi();
			lat = poi.getLatitude();
			lng = poi.getLongitude();
			if (address != null) {
				lat = address.getLatitude();
				lng = address.getLongitude();
			}
			
			// Passes the inverted bookmark flag and the unchanged pinned flag, so only the
			// bookmark changes.
			PoiProvider.getInstance().storeBookmark(ViewPoiFragment.this.getActivity(), poi.getId(),
					!bookmarked, pinned, false, lat, lng, mapId, addressId);
			// Reads both flags back from the store, not from the local inversion.
			updateButtonLabels();
		}
	};
		
	/**
	 * Toggles the pin through the content resolver, keeping the bookmark flag unchanged; an
	 * address also stores its row id.
	 */
	private View.OnClickListener PinListener = new View.OnClickListener() {

		public void onClick(View v) {
			Logger.v("PinListener.onClick");
			ContentValues cv = new ContentValues();
			final Poi poi = getPoi();
			cv.put("elbedor_id", poi.getId());
			cv.put("bookmarked", bookmarked);
			cv.put("pinned", !pinned);
			
			double lat = poi.getLatitude();
			double lng = poi.getLongitude();
			if (address != null) {
				lat = address.getLatitude();
				lng = address.getLongitude();
				cv.put("ulmobjecttype",address.getRowId());
			}
			cv.put("latitude", lat);
			cv.put("longitude", lng);

			// Updates the stored entry keyed by the poi id and addressId, with no selection
			// arguments.
			getActivity().getContentResolver().update(
					LocalDataProvider.buildStoredEntryUri(poi.getId(),addressId), cv,
					null, null);
			
			updateButtonLabels();
		}
	};

	/**
	 * Saved state is read first; if mapId or poiId is still 0, all three ids are taken from the
	 * intent. For example, with saved mapId 3 and poiId 0, addressId is also replaced by the
	 * intent's value. On a load failure the error is logged and poi or address stay null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Intent intent = this.getActivity().getIntent();
		if (savedInstanceState != null) {
			mapId = savedInstanceState.getInt("mapId", 0);
			poiId = savedInstanceState.getLong("poiid", 0);
			addressId = savedInstanceState.getLong("addressid", 0);
		}
		if (mapId == 0 || poiId == 0) {
			mapId = intent.getIntExtra("mapId", 0);
			poiId = intent.getLongExtra("poiid", 0);
			addressId = intent.getLongExtra("addressid", 0);
		}
		try {
			poi = PoiProvider.getInstance().getPoi(mapId, poiId);
			if (addressId != 0) {
				// The address lookup needs the poi that was just loaded.
				address = PoiProvider.getInstance().getAddress(mapId, poi, addressId);
			}
		} catch (ElbedorException e) {
			Logger.e("ViewPoiFragment.onCreateView", e);
		}
		final View v = inflater.inflate(R.layout.viewpoi_fragment, container, false);
		this.inflater = inflater;
		// Needed so that onCreateOptionsMenu is called for this screen.
		setHasOptionsMenu(true);
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.v("ViewPoiFragment.onSaveInstanceState",
				"Saving instance state for view poi");
		outState.putInt("mapId", mapId);
		outState.putLong("poiid", poiId);
		outState.putLong("addressid", addressId);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.viewpoi, menu);
		FrameworkHelper.showAsMenuAction(R.id.menu_frag_viewmap, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int id = item.getItemId();
		if (id == R.id.menu_frag_viewmap) {
			CityMaps2GoActivity.startViewMapActivity(getActivity(), 0);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private Poi getPoi() {
		return poi;
	}
	
	public AddressLocation getAddress() {
		return address;
	}
	
	private String getResString(int resId) {
		return getResources().getString(resId);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setPoiName(newConfig.orientation);
	}

	/**
	 * Runs only when a poi is loaded and no address is shown, since the address label takes the
	 * place of the name. With no addon entry or a rating of 0 or less, the full name is shown.
	 * Otherwise the name is trimmed, for example to 20 characters in portrait with a rating of 3,
	 * or to 43 in landscape.
	 */
	private void setPoiName(int orientation) {
		if (poi != null && address == null) {
			final TextView text = (TextView) getActivity().findViewById(R.id.poi_name);
			if (poi.getAddonEntry() == null || poi.getAddonEntry().getBooking_rating()
					<= 0) {
				text.setText(poi.getIName());
			} else {
				int len = CONF_LENGTH_POINAME_VIEWPOI_LANDSCAPE;
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					len = CONF_LENGTH_POINAME_VIEWPOI;
				}
				text.setText(poi.getINameTrimmed(len));
			}
			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			if (poi == null) throw new NotAvailableException("poi was null");
			// The type must be present because poi.getType() is called further down.
			if (!poi.hasType()) throw new NotAvailableException("invalid poi type:"+poi.getObj_type());
		} catch (ElbedorException e) {
			Logger.e("ViewPoiFragment.onResume", e);
			NotificationHelper.showError(null, getActivity());
			return;
		}
		Logger.d("ViewPoiFragment.onResume", "loading poi name:" + poi.getName()
				+ ", id:" + poi.getId() + " into dialog.");
		TextView text = (TextView) getActivity().findViewById(R.id.poi_name);
		if (address == null) {
			setPoiName(getResources().getConfiguration().orientation);
		} else {
			text.setText(address.getLabel());
		}
		text = (TextView) getActivity().findViewById(R.id.poi_type);
		text.setText(poi.getType().getName());
		text = (TextView) getActivity().findViewById(R.id.poi_boundary);
		// A missing boundary is only logged and leaves the text as it was.
		try {
			text.setText(poi.getBoundary().getName());
		} catch (NotAvailableException e) {
			Logger.e("ViewPoiFragment.onResume", e);
		}

		Logger.d("ViewPoiFragment.onResume", "hasAddonEntry:"
				+ poi.hasAddonEntry());
		TextView price = (TextView) getActivity().findViewById(R.id.poi_booking_prices);
		View banner = getActivity().findViewById(R.id.poi_booking_banner);
		TextView book = (TextView) getActivity().findViewById(R.id.poi_booking_book);
		ViewGroup stars = (ViewGroup) getActivity().findViewById(R.id.poi_booking_stars);
		TextView score = (TextView) getActivity().findViewById(R.id.poi_booking_score);
		TextView score_sub = (TextView) getActivity().findViewById(R.id.poi_booking_score_sub);
		// The booking views are shown only when an addon entry exists; the score text views are
		// filled but their visibility is not changed here.
		if (poi.hasAddonEntry()) {
			price.setVisibility(View.VISIBLE);
			banner.setVisibility(View.VISIBLE);
			book.setVisibility(View.VISIBLE);
			stars.setVisibility(View.VISIBLE);
			price.setText(poi.getAddonEntry().getPriceLabel(getActivity()));
			score.setText(poi.getAddonEntry().getReviewLabel(getActivity()));
			score_sub.setText(poi.getAddonEntry().getReviewSubLabel(getActivity()));
			// Cleared first so that a repeated resume does not add more stars.
			stars.removeAllViews();
			// A rating of 0 or less leaves the star row visible but empty.
			if (poi.getAddonEntry().getBooking_rating() > 0.0) {
			// For a rating of 3, this loop adds 3 full stars (i = 0, 1, 2) and the next adds 2
			// blank stars (i = 3, 4), making 5 in all.
			for (int i=0;i<poi.getAddonEntry().getBooking_rating();i++) {
				ImageView star = new ImageView(getActivity());
				star.setImageResource(R.drawable.hotelratingstarfull);
				stars.addView(star);
			}
			for (float i=poi.getAddonEntry().getBooking_rating();i<5.0;i+=1.0) {
				ImageView star = new ImageView(getActivity());
				star.setImageResource(R.drawable.hotelratingstarblank);
				stars.addView(star);
			}
			}
			
		} else {
			price.setVisibility(View.GONE);
			banner.setVisibility(View.GONE);
			book.setVisibility(View.GONE);
			stars.setVisibility(View.GONE);						
		}

		final LinearLayout list = (LinearLayout) getActivity().findViewById(R.id.poi_props);
		// Cleared so that each resume does not add the rows a second time.
		list.removeAllViews();
		
       	// Rows are added in this order: address, opening hours, website, phone, wiki abstract.
       	// Each is added only when its value passes the check.
       	details = new Vector<Detail>();
       	Detail detail;
       	if (StringHelper.isNotEmpty(poi.getAddrstreet())) {
       		detail = new Detail(getResString(R.string.address),
       				poi.getStreetLabel(), null, null);
       		details.add(detail);
       	}
       	if (StringHelper.isNotEmpty(poi.getOpening_hours())) {
       		detail = new Detail(getResString(R.string.opening_hours),
       				poi.getOpening_hours(), null, null);
       		details.add(detail);
       	}
       	// The website must pass isAllowedWebUrl, which is more than a non-empty check.
       	if (StringHelper.isAllowedWebUrl(poi.getWebsite())) {
	       	detail = new Detail(getResString(R.string.website),
	       			null, null, poi.getWebsite());
	       	details.add(detail);
       	}
       	if (StringHelper.isNotEmpty(poi.getPhone())) {
	       	detail = new Detail(getResString(R.string.phone),
	       			null, poi.getPhone(), null);
	    	details.add(detail);
       	}

       	// Hidden by default; shown again only when the poi has a wikipedia entry.
       	more.setVisibility(View.GONE);
       	WikipediaEntry wiki = poi.getWikipediaEntry();
       	if (wiki != null && StringHelper.isNotEmpty(wiki.getIAbstract())) {
	       	// The abstract row has an empty headline.
	       	detail = new Detail("",
	       			StringHelper.trim(wiki.getIAbstract(),
	       					CONF_LENGTH_VIEWPOI_WIKIABSTRACT),
	       					null, null);
	       	details.add(detail);
        }
       	if (poi.hasWikipediaEntry()) {
			more.setVisibility(View.VISIBLE);
    		// When wiki content is available for the map, the button reads "read more" but is
    		// hidden if the poi has no wiki body. Otherwise it offers to buy.
    		if (MapProvider.getInstance().isWikiAvailable(mapId)) {
	    		more.setText(R.string.read_more);
	    		if (!poi.hasWikiBody()) {
	    			Logger.e("ViewPoiFragment.onResume","tried to open poi without wiki file:"+poi.getId());
	    			more.setVisibility(View.GONE);
	    		}
        	} else {
        		// offer buying the wiki content instead
        		more.setText(R.string.buy_get_wiki_plus);
        	}
       	}
       	
       	if (details.size()>0) {
       		// Each row is inflated fresh, because no view is passed in to reuse.
       		for(int position=0; position<details.size(); position++) {
       			list.addView(getDetailRowView(null,position));
	        }
       	}
       	// The listeners are attached on every resume, and then the labels are read from the store.
       	bookmarkButton = (Button) getActivity().findViewById(R.id.poi_bookmark);
       	bookmarkButton.setOnClickListener(BookmarkListener);
       	pinnedButton = (Button) getActivity().findViewById(R.id.poi_pin);
       	pinnedButton.setOnClickListener(PinListener);
       	
       	updateButtonLabels();
	}

	/**
	 * Tablet mode uses the web domain; otherwise the mobile domain is used.
	 */
	public static final String getBookingDomain() {
		if (MapProvider.getInstance().isTabletMode()) {
			return CONF_URL_BOOKING_DOMAIN_WEB;
		} else {
			return CONF_URL_BOOKING_DOMAIN_MOBILE;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			more = (Button) activity.findViewById(R.id.poi_more);
			if (more != null) {
				more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Wiki availability is checked again at click time, and the poi is
						// reloaded by id; a missing body is only logged.
						if (MapProvider.getInstance().isWikiAvailable(mapId)) {
							Logger.track("button","clicked","ViewPoi.ReadMore",0l);
			        		Poi poi;
							try {
								poi = PoiProvider.getInstance().getPoi(mapId,poiId);
							} catch (NotAvailableException e) {
								Logger.e("ViewPoiFragment.onClick", e);
								return;
							}
							if (!poi.hasWikiBody()) {
								Logger.e("ViewPoiFragment.onClick","missing wiki body for poi:"+poiId+" of map:"+mapId+", this button should never have been visible");
							} else {
								CityMaps2GoActivity.startViewWikiActivity(activity, mapId, poiId,
									null, null);
							}
			        	} else {
							// With no wiki content for the map, the click opens the purchase
							// screen instead.
							Logger.track("button","clicked","ViewPoi.GetWikiPlus",0l);
			        		CityMaps2GoActivity.startBuyProActivity(activity, mapId);
			        	}
					}
				});
			}

			book = (Button) activity.findViewById(R.id.poi_booking_book);
			if (book != null) {
				book.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final AddonEntry ae = poi.getAddonEntry();
						String label;
						// Nothing opens when there is no addon entry or no booking url.
						if (ae == null || ae.getBooking_url() == null) {
							Logger.e("ViewPoiFragment.book.onClick", "url or addon was null, addon:"+ae);
						} else {
							if (MapProvider.getInstance().isTabletMode()) {
								label = "Android_Tablet";
							} else {
								label = "Android_Phone";
							}
							// For example, on a phone: mobile domain + "hotel/" + booking url +
							// the postfix + "Android_Phone".
							final String url = getBookingDomain()+CONF_URL_BOOKING_PREFIX+ae.getBooking_url()+CONF_URL_BOOKING_POSTFIX+label;
							Logger.d("ViewPoiFragment.book.onClick", "opening url:"+url);
							final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						            .parse(url));
							startActivity(browserIntent);
						}
					}
				});
			}
		}
	}
	
    /**
     * One detail row with a headline and one value; getDetailRowView uses httpUrl first, then
     * phone, then text.
     */
    private class Detail {
		public String headline;
		public String text;
		public String phone;
		public String httpUrl;

    	public Detail (String headline, String text, String phone, String httpUrl) {
    		this.headline = headline;
    		this.text = text;
    		this.phone = phone;
    		this.httpUrl = httpUrl;
    	}
    }
	
	/**
	 * Inflates a new row when convertView is null. The url or phone is HTML-escaped before it goes
	 * into the anchor markup, so quotes or angle brackets cannot break it. For example, phone
	 * "123" becomes a tel:123 link, and Linkify then adds matching links.
	 */
	private View getDetailRowView(View convertView, int position) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.listitem_viewpoi, null);

		}
		final Detail detail = details.get(position);

		TextView tt1 = (TextView) v.findViewById(R.id.listitem_viewpoi_headline);
		tt1.setText(detail.headline);

		TextView tt2 = (TextView) v.findViewById(R.id.listitem_viewpoi_text);
		if (StringHelper.isNotEmpty(detail.httpUrl)) {
			final String toEsc = StringEscapeUtils.escapeHtml4(detail.httpUrl);
			tt2.setText(Html.fromHtml("<a href=\""+toEsc+"\">"+toEsc+"</a>"));
			Linkify.addLinks(tt2,Linkify.WEB_URLS);
		} else if (StringHelper.isNotEmpty(detail.phone)) {
			final String toEsc = StringEscapeUtils.escapeHtml4(detail.phone);
			tt2.setText(Html.fromHtml("<a href=\"tel:"+toEsc+"\">"+toEsc+"</a>"));
			Linkify.addLinks(tt2,Linkify.PHONE_NUMBERS);
		} else {
			tt2.setText(detail.text);
		}
		return v;
	}
	


	/**
	 * Requires a loaded poi and the buttons found in onResume. Both flags are looked up by poi id
	 * and addressId, and the labels are then set from them.
	 */
	protected void updateButtonLabels() {
		final Poi poi = getPoi();
		bookmarked = PoiProvider.getInstance().isBookmarkedOrPinned(poi.getId(), addressId, getActivity(), PoiProvider.BookmarkedOrPinned.BOOKMARKED);
		pinned = PoiProvider.getInstance().isBookmarkedOrPinned(poi.getId(), addressId, getActivity(), PoiProvider.BookmarkedOrPinned.PINNED);
		
		pinnedButton.setText(pinned ? R.string.remove_pin : R.string.pin_to_map);
		bookmarkButton.setText(bookmarked ? R.string.remove_bookmark : R.string.add_to_bookmarks);	
	}
}
