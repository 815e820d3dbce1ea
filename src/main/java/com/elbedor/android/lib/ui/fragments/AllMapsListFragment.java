/*
 * Lets the user browse a hierarchy of maps, from continents to countries, states, categories and
 * then maps, and start a map download. Each level is its own screen: clicking a row starts the
 * host activity again with the child level's content uri, a Mode name and a title. onAttach must
 * run first, since it reads the intent extras. onCreateView then picks the mode, the row layout
 * and the loader settings, and onItemClick builds the next level from those same fields. For
 * browsing, a CursorLoader feeds a SimpleCursorAdapter, and this class binds its rows in
 * setViewValue. For search, a callable-backed array adapter is used instead, and its rows are
 * built in getCellView.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.maps.AvailableMapsContract;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.AllMapsActivity;
import com.elbedor.android.lib.ui.adapters.AvailableMapSearchAdapter;
import com.elbedor.android.lib.ui.adapters.BackgroundCallableArrayAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AllMapsListFragment extends ElbedorFragment implements LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.ViewBinder, BackgroundCallableArrayAdapter.Listener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    public static final int NOTIFICATION_PROMO_ID = 1;
    /**
     * Id of the one cursor loader, which onCreateView starts only when not searching.
     */
    private static final int LOADER_ID = 2;
    /**
     * Search queries shorter than this return an empty list without calling the map search.
     * onCallableFinished uses the same threshold of 3 to choose its empty-list text.
     */
    private static final int MIN_MAP_SEARCH_CHARACTERS = 3;
    /**
     * Holds a SimpleCursorAdapter when browsing and an AvailableMapSearchAdapter when searching.
     * Code that serves both modes checks the type with instanceof, while the browse-only click
     * branches cast it directly.
     */
    private BaseAdapter mAdapter;
    /**
     * The param fields are copied from the host activity's intent extras in onAttach, before any
     * view is built.
     */
    private String paramMode;
    private String paramSearchAction;
    private String paramSearchQuery;
    private String paramParentName;
    private String paramPromoText;
    private String paramMapDiscoverChannel;
    private Uri paramContentUri;

    /**
     * Set in onCreateView. getActionBarTitle, onItemClick and getScreenName all switch on it, so
     * they need onCreateView to have run.
     */
    private Mode mode;
    private boolean isSearch;
    private ListView listView;

    /**
     * These three loader fields are chosen per mode in onCreateView and read by onCreateLoader.
     */
    private String[] loaderProjection = null;
    private Uri loaderContentUri = null;
    private String loaderSortOrder = null;

    private TextView tvEmpty;
    private TextView tvSearchHeader;

    /**
     * Built lazily on first use and never rebuilt, so row icons reflect the maps installed when
     * this list was first read.
     */
    private List<Integer> downloadedMapIds;

    /**
     * Filled by updateSizeView with the size helper of each map bound, keyed by map id.
     */
    private Map<Integer,AvailableMap.AvailableMapSizeHelper> mapSizesCache;

    private String intentAction;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the fragment to be hosted by an Activity, because every parameter
        // comes from that activity's intent.
        Activity activity = (Activity) context;
        intentAction = activity.getIntent().getAction();
        paramMode = activity.getIntent().getStringExtra("mode");
        paramSearchAction = activity.getIntent().getStringExtra("action_key");
        paramSearchQuery= activity.getIntent().getStringExtra("query");
        paramParentName = activity.getIntent().getStringExtra("parent_name");
        paramContentUri = activity.getIntent().getParcelableExtra("contentUri");
        paramPromoText = activity.getIntent().getStringExtra("promotext");
        paramMapDiscoverChannel = activity.getIntent().getStringExtra("download_map.discover_channel");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Continents are the default level when no "mode" extra is given.
        mode = Mode.LISTCONTINENTS;
        int template_id;
        String[] from;
        int[] to;

        // valueOf throws IllegalArgumentException for a name that is not a Mode constant, so
        // callers must pass Mode.name() values.
        if(paramMode!=null)
            mode = Mode.valueOf(paramMode);

        // A search always lists maps, whatever mode extra was passed.
        isSearch = Intent.ACTION_SEARCH.equals(paramSearchAction);
        if (isSearch){
            mode = Mode.LISTAVAILABLEMAPS;
        }

        // In each case, from and to are parallel arrays: the column at index i is bound to the
        // view id at index i. A column can appear more than once to feed several views. For
        // example, CONTINENT_ID feeds both the padding view and the icon.
        switch (mode) {
            case LISTCONTINENTS:
                template_id = R.layout.maps_continent_item;
                from = new String[] {
                        "CONTINENT_ID",
                        "CONTINENT_ID",
                        "CONTINENTS_name_localized"
                };
                to = new int[] {
                        R.id.view_maps_continent_item_padding,
                        R.id.maps_continent_item_icon,
                        R.id.maps_continent_item_label
                };
                loaderProjection = ContinentProjection.projection;
                // Only the top level has a fixed uri. Every lower level loads the uri its parent
                // put into the intent.
                loaderContentUri = AvailableMapsContract.Continents.getContentUri();
                loaderSortOrder = AvailableMapsContract.Continents.getDefaultSortOrder();

                break;
            case LISTCOUNTRIES:
                template_id = R.layout.maps_country_item;
                from = new String[] { "ISO_CODE", "COUNTRIES_name_localized", "COUNTRIES_name_localized", "COUNTRIES_name_localized" };
                to = new int[] { R.id.maps_country_item_flag, R.id.maps_country_item_label, R.id.maps_country_item_divider, R.id.maps_country_item_header };
                loaderProjection = CountryProjection.projection;
                loaderContentUri = paramContentUri;
                loaderSortOrder = AvailableMapsContract.Countries.getDefaultSortOrder();
                break;
            case LISTSTATES:
                template_id = R.layout.maps_state_item;
                from = new String[] { "STATES_name_localized", "STATES_name_localized" };
                to = new int[] { R.id.view_maps_state_item_padding, R.id.maps_state_item_label };
                loaderProjection = StateProjection.projection;
                loaderContentUri = paramContentUri;
                loaderSortOrder = AvailableMapsContract.States.getDefaultSortOrder();
                break;
            case LISTCATEGORIES:
                template_id = R.layout.maps_type_item;
                from = new String[] { "CATEGORIES_name_localized" };
                to = new int[] { R.id.maps_type_item_name };
                loaderProjection = CategoryProjection.projection;
                loaderContentUri = paramContentUri;
                loaderSortOrder = AvailableMapsContract.Categories.getDefaultSortOrder();
                break;
            case LISTAVAILABLEMAPS:
                template_id = R.layout.maps_map_item;
                // the last two entries bind the divider and the header
                from = new String[] {
                        "MAPS_name_localized",
                        "COUNTRIES_name_localized",
                        "MAP_ID",
                        "MAPS_wiki_article_localized",
                        "MAP_ID",
                        "MAPS_name_localized",
                        "MAPS_name_localized"
                };
                to = new int[] {
                        R.id.maps_map_item_map_name,
                        R.id.maps_map_item_country,
                        R.id.maps_map_item_size,
                        R.id.maps_map_item_articles_count,
                        R.id.maps_map_item_icon,
                        R.id.maps_map_item_divider,
                        R.id.maps_map_item_header
                };
                loaderProjection = AvailableMapProjection.projection;
                loaderContentUri = paramContentUri;
                loaderSortOrder = AvailableMapsContract.AvailableMaps.getDefaultSortOrder();
                Logger.d("AllMapsListFragment.onCreateView", "content uri: "+ loaderContentUri);
                break;
            default:
                throw new IllegalStateException();
        }

        if (isSearch) {
            // The search adapter gets no loader. Its rows come from the callable installed by
            // updateSearchQuery, which is first called with the query from the intent.
            mAdapter = new AvailableMapSearchAdapter(getActivity().getApplicationContext(), template_id, this);
            updateSearchQuery(paramSearchQuery);
        } else {
            // The adapter starts with a null cursor until onLoadFinished swaps one in.
            mAdapter = new SimpleCursorAdapter(
                    getActivity().getApplicationContext(),
                    template_id, null,
                    from,
                    to,
                    CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            ((SimpleCursorAdapter) mAdapter).setViewBinder(this);
            // This must follow the switch, because initLoader calls onCreateLoader, which reads
            // the loader fields set above.
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_allmaps, container, false);

        listView = layout.findViewById(android.R.id.list);

        // The title depends on mode, so this comes after mode is final.
        getActivity().setTitle(getActionBarTitle());

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.v("AllMapsListFragment.onViewCreated","action:"+intentAction);
        // Header views must be added before setAdapter below. Once added, list positions are
        // shifted by one and a header row's click id is -1, which onItemClick relies on.
        if (mode==Mode.LISTCATEGORIES) {
            // header row for 'all map types', clicking it lists the maps of all categories
            listView.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.maps_type_item_allmaps, null));
        }
        if (mode==Mode.LISTAVAILABLEMAPS && isSearch) {
            // if we are in the search we show the search header
            View view2 = getActivity().getLayoutInflater().inflate(R.layout.maps_header, null);
            tvSearchHeader = view2.findViewById(R.id.tv_maps_header);
            listView.addHeaderView(view2);
        }

        super.onViewCreated(view, savedInstanceState);

        // In search mode this placeholder is replaced in onCallableFinished once results arrive.
        tvEmpty = view.findViewById(R.id.tvEmpty);
        listView.setEmptyView(tvEmpty);
        if (isSearch)
            tvEmpty.setText(getResources().getString(R.string.no_maps_found_search_empty_query));

        // when starting from a search suggestion click we start the download
        if ("com.elbedor.availablemapssuggestionclick".equals(intentAction)) {
            // The last path segment of the content uri is taken as the map id. A non-numeric
            // segment throws NumberFormatException here.
            int mapId = Integer.parseInt(paramContentUri.getLastPathSegment());
            startMapDownload(mapId);
        }

        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // paramPromoText is never cleared, so the dialog is shown again on every resume while the
        // extra is present.
        if (StringHelper.isNotEmpty(paramPromoText)) {
           AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The OK button needs no action, because an AlertDialog button dismisses the dialog.
            builder.setMessage(paramPromoText).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public String getActionBarTitle() {
        switch (mode) {
            case LISTCONTINENTS:
                return getString(R.string.drawer_browse_by_country);
            case LISTCOUNTRIES:
            case LISTSTATES:
            case LISTCATEGORIES:
            case LISTAVAILABLEMAPS:
                // The lower levels show the parent_name extra, which is null if the caller did not
                // set it.
                return paramParentName;
            default:
                return "";
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View list, int position, long id) {
        switch (mode) {
            case LISTCONTINENTS:

                // No header is added in this mode, so the list position equals the cursor row.
                Cursor cursor = ((SimpleCursorAdapter) mAdapter).getCursor();
                cursor.moveToPosition(position);
                int continentId = cursor.getInt(ContinentProjection.ID);
                startForResult(AllMapsActivity.getBrowseIntent(getActivity(), "country_list",
                        AvailableMapsContract.Continents.buildCountriesUri(continentId),
                        Mode.LISTCOUNTRIES.name(),
                        cursor.getString(ContinentProjection.NAME_LOCALIZED)));
                break;
            case LISTCOUNTRIES:

                cursor = ((SimpleCursorAdapter) mAdapter).getCursor();
                cursor.moveToPosition(position);
                // loaderContentUri is the countries uri of one continent, so the continent id is
                // read back from it rather than kept separately.
                continentId = AvailableMapsContract.Continents.getId(loaderContentUri);
                int countryId = cursor.getInt(CountryProjection.ID);
                Uri contentUri1 = AvailableMapsContract.Continents.buildCountriesStatesUri(continentId, countryId);
                Uri contentUri2 = AvailableMapsContract.Continents.buildCountriesCategoriesUri(continentId, countryId);
                Uri contentUri3 = AvailableMapsContract.Continents.buildCountriesAvailableMapsUri(continentId, countryId);
                // The states, categories and maps uris are all built here.
                // goToStatesOrCategoriesOrAvailableMaps queries them to decide which screen comes
                // next.
                startForResult(goToStatesOrCategoriesOrAvailableMaps("country_list", cursor.getString(CountryProjection.NAME_LOCALIZED), contentUri1, contentUri2, contentUri3));
                break;
            case LISTSTATES:

                cursor = ((SimpleCursorAdapter) mAdapter).getCursor();
                cursor.moveToPosition(position);
                continentId = AvailableMapsContract.Continents.getId(loaderContentUri);
                countryId = AvailableMapsContract.Continents.getCountryId(loaderContentUri);
                int stateId = cursor.getInt(StateProjection.ID);
                contentUri1 = AvailableMapsContract.Continents.buildCountriesStatesCategoriesUri(continentId, countryId, stateId);
                contentUri2 = AvailableMapsContract.Continents.buildCountriesStatesAvailableMapsUri(continentId, countryId, stateId);
                startForResult(goToCategoriesOrAvailableMaps("country_list", cursor.getString(StateProjection.NAME_LOCALIZED), contentUri1, contentUri2));
                break;
            case LISTCATEGORIES:
                Logger.v("AllMapsListFragment.onListItemClick", " clicked on map type " + position + " id: " + id);
                continentId = AvailableMapsContract.Continents.getId(loaderContentUri);
                countryId = AvailableMapsContract.Continents.getCountryId(loaderContentUri);
                // A stateId of 0 or more means this category list was reached through a state, so
                // the state-level map uris are built. Otherwise the country-level uris are used.
                stateId = AvailableMapsContract.Continents.getStateId(loaderContentUri);

                String from;
                Uri uri;
                // The 'all map types' header sits at position 0 and reports id -1. Category rows
                // report their _id, the category id. For example, a click at position 1 has a
                // positive id and reads cursor row 0. Category ids must be positive for this test
                // to work.
                if (id > 0) {
                    // we have clicked on a category
                    // get the category id and the name from the projection
                    cursor = ((SimpleCursorAdapter) mAdapter).getCursor();
                    cursor.moveToPosition(position - 1); // - 1 here because we have added the 'all maps' value
                    int categoryId = cursor.getInt(CategoryProjection.ID);
                    // The title combines the category name and the parent's name through a format
                    // string.
                    from  = getString(R.string.browse_title_type_in_country, cursor.getString(CategoryProjection.NAME_LOCALIZED), paramParentName);
                    if (stateId >= 0)
                        uri = AvailableMapsContract.Continents.buildCountriesStatesCategoriesAvailableMapsUri(continentId, countryId, stateId, categoryId);
                    else
                        uri = AvailableMapsContract.Continents.buildCountriesCategoriesAvailableMapsUri(continentId, countryId, categoryId);
                } else {
                    // we have clicked on 'all maps', so the title is the parent name
                    from = paramParentName;
                    if (stateId >= 0)
                        uri = AvailableMapsContract.Continents.buildCountriesStatesAvailableMapsUri(continentId, countryId, stateId);
                    else
                        uri = AvailableMapsContract.Continents.buildCountriesAvailableMapsUri(continentId, countryId);
                }

                startForResult(AllMapsActivity.getBrowseIntent(getActivity(), "country_list",
                        uri,
                        Mode.LISTAVAILABLEMAPS.name(),
                        from));
                break;
            case LISTAVAILABLEMAPS:
                // For cursor rows the id is MAP_ID through the _id alias. A click on the search
                // header gives -1, which startMapDownload ignores.
                startMapDownload((int) id);
                break;
            default:
                break;
        }
    }

    private Intent goToStatesOrCategoriesOrAvailableMaps(String key, String from, Uri states, Uri cats, Uri maps) {
        Cursor cursor = null;
        try {
            // Only whether any state row exists matters, so a single column is queried.
            cursor = getContext().getContentResolver().query(states, new String[]{"STATES.STATE_ID_NUMERICAL"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // we have states so we go to the state list
                return AllMapsActivity.getBrowseIntent(getActivity(), key, states, Mode.LISTSTATES.name(), from);
            } else {
                // if the country has several categories we go to the categories page, otherwise we go directly to the maps
                return goToCategoriesOrAvailableMaps(key, from, cats, maps);
            }
        } finally {
            // The finally block closes the cursor even though a return happens inside the try
            // block.
            if (cursor != null)
                cursor.close();
        }
    }

    private Intent goToCategoriesOrAvailableMaps(String key, String from, Uri categoriesUri, Uri mapsUri) {
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(categoriesUri, new String[]{"CATEGORIES.CATEGORY_ID"}, null, null, null);
            // With more than one category the user picks one. With one category, none, or a null
            // cursor, the maps screen opens directly. For example, a count of 1 goes to
            // LISTAVAILABLEMAPS with mapsUri.
            if (cursor!=null && cursor.getCount()>1) {
                return AllMapsActivity.getBrowseIntent(getActivity(), key, categoriesUri, Mode.LISTCATEGORIES.name(), from);
            } else {
                // with at most one category the category selection is skipped
                // and the maps of all categories are shown
                return AllMapsActivity.getBrowseIntent(getActivity(), key, mapsUri, Mode.LISTAVAILABLEMAPS.name(), from);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public String getScreenName() {
        // The base screen name gets a suffix for the level, for example "_Maps" for the map list.
        String screenName = super.getScreenName();

        switch (mode) {
            case LISTCONTINENTS:
                screenName += "_Continents";
                break;
            case LISTCOUNTRIES:
                screenName += "_Countries";
                break;
            case LISTSTATES:
                screenName += "_States";
                break;
            case LISTCATEGORIES:
                screenName += "_MapTypes";
                break;
            case LISTAVAILABLEMAPS:
                screenName += "_Maps";
                break;
            default:
                break;
        }
        return screenName;
    }

    private void startMapDownload(int mapId) {
        // Ids of 0 or less are ignored, which covers header clicks that report -1.
        if (mapId <= 0)
            return;

        final Activity activity = getActivity();
        // There is no activity once the fragment is detached, and both the permission request and
        // the download need one.
        if (activity == null)
            return;

        // Notification permission is requested before the download starts.
        RuntimePermissionHelper.requestNotificationPermission(activity);
        // The callback ignores its outcome arguments. Whenever it runs, it reports RESULT_OK and
        // closes the screen, unless the activity is already finishing.
        MapManager.getInstance().startMapDownload(activity, mapId, paramMapDiscoverChannel, (map, successOrCancel, failed) -> {
            if (!activity.isFinishing()) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        });
    }

    private void startForResult(Intent intent) {
        // Because Activity.startActivityForResult is used, the result goes to the host activity's
        // onActivityResult, not to this fragment.
        getActivity().startActivityForResult(intent, 111);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection is applied, so each level shows every row of its uri, sorted by that
        // level's default order.
        return new CursorLoader(
                getActivity(),
                loaderContentUri, loaderProjection, null, null, loaderSortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logger.d("AllMapsListFragment.onLoadFinished", "cursor.count " + (cursor==null?"null":cursor.getCount()));
        // The guard skips the search adapter, which has no cursor. swapCursor does not close the
        // old cursor, because the loader owns it.
        if (mAdapter instanceof SimpleCursorAdapter)
        ((SimpleCursorAdapter) mAdapter).swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.d("AllMapsListFragment.onLoaderReset");
        // The adapter drops its cursor here because the loader is about to close it.
        if (mAdapter instanceof SimpleCursorAdapter)
            ((SimpleCursorAdapter) mAdapter).swapCursor(null);
    }

    @Override
    public View getCellView(int position, View convertView, ViewGroup parent) {

        Context context = getContext();

        AvMapViewHolder holder;

        // New row views are inflated once and their child views stored in a tag holder. Recycled
        // views reuse that holder without another findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.maps_map_item, parent, false);

            holder = new AvMapViewHolder();
            holder.name = convertView.findViewById(R.id.maps_map_item_map_name);
            holder.country = convertView.findViewById(R.id.maps_map_item_country);
            holder.size = convertView.findViewById(R.id.maps_map_item_size);
            holder.articleCount = convertView.findViewById(R.id.maps_map_item_articles_count);
            holder.icon = convertView.findViewById(R.id.maps_map_item_icon);
            holder.divider = convertView.findViewById(R.id.maps_map_item_divider);
            holder.header = convertView.findViewById(R.id.maps_map_item_header);
            convertView.setTag(holder);
        } else {
            holder = (AvMapViewHolder) convertView.getTag();
        }

        // Only AvailableMap items get a row. For any other item this returns null.
        Object item = mAdapter.getItem(position);
        if (item instanceof AvailableMap) {
            AvailableMap map = (AvailableMap) item;
            updateMapNameView(holder.name, map.getNameLocalized());
            updateCountrynameView(holder.country, map.getCountryNameLocalized());
            updateSizeView(holder.size, map.getMapId(), map.getSizeHelper());
            updateArticleCountView(holder.articleCount, map.getWikiArticleLocalized());
            updateIconView(holder.icon, map.getMapId());
            // not used but has to be hidden
            holder.divider.setVisibility(View.GONE);
            holder.header.setVisibility(View.GONE);
            return convertView;
        }

        return null;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

        // The flag drawable is found by name from the ISO code. For example, "DE" looks up
        // "flag_de", and the placeholder is used if no such resource exists.
        if (view.getId() == R.id.maps_country_item_flag) {
            ((ImageView) view).setImageResource(ResourcesHelper.getDrawableResource(getActivity(), "flag_" + cursor.getString(columnIndex).toLowerCase(), R.drawable.ic_placeholder));
            return true;
        }
        if (view.getId() == R.id.maps_map_item_size) {
            // The bound column (MAP_ID) is not used. The id and both size columns are read by
            // their projection indexes instead.
            updateSizeView((TextView) view, cursor.getInt(AvailableMapProjection.ID), new AvailableMap.AvailableMapSizeHelper(cursor.getLong(AvailableMapProjection.DOWNLOAD_SIZE_LOCALIZED), cursor.getLong(AvailableMapProjection.WIKI_DOWNLOAD_SIZE_LOCALIZED)));
            return true;
        }
        if (view.getId() == R.id.maps_map_item_country) {
            updateCountrynameView((TextView) view, cursor.getString(columnIndex));
            return true;
        }
        if (view.getId() == R.id.maps_map_item_articles_count) {
            updateArticleCountView((TextView) view, cursor.getInt(columnIndex));
            return true;
        }
        if (view.getId() == R.id.maps_map_item_icon) {
            updateIconView((ImageView) view, cursor.getInt(columnIndex));
            return true;
        }
        if (view.getId() == R.id.view_maps_state_item_padding) {
            // The padding view is shown only on the first row. Returning false still lets the
            // adapter bind the column.
            if (cursor.isFirst()) view.setVisibility(View.VISIBLE);
            return false;
        }
        if (view.getId() == R.id.view_maps_continent_item_padding) {
            if (cursor.isFirst()) view.setVisibility(View.VISIBLE);
            return false;
        }
        // Like the flags, the continent icon is looked up by name: "continent_" followed by the
        // lowercased continent id.
        if (view.getId() == R.id.maps_continent_item_icon) {
            ((ImageView) view).setImageResource(ResourcesHelper.getDrawableResource(CityMaps2GoApplication.get(), "continent_" + cursor.getString(columnIndex).toLowerCase(), R.drawable.ic_placeholder));
            return true;
        }
        if (view.getId() == R.id.maps_country_item_divider) {
            // The divider shows only where the first letter changes and the row is not the first.
            // For example, rows "Austria, Belgium, Brazil" show a divider above Belgium only.
            view.setVisibility(getHeaderString(cursor, columnIndex).equals("")|| cursor.isFirst()?View.GONE:View.VISIBLE);
            return true;
        }
        if (view.getId() == R.id.maps_country_item_header) {
            String headerString = getHeaderString(cursor, columnIndex);
            if (!headerString.equals("")) {
                ((TextView) view).setText(headerString);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        if (view.getId() == R.id.maps_map_item_divider) {
            int pos = cursor.getPosition();

            // the divider is hidden in the search (except at position 0), when there is no header
            // and for the first item
            String headerString = getHeaderString(cursor, 2);
            boolean hide = false;
            if (isSearch) {
                if (pos != 0)
                    hide = true;
            }
            if (headerString.equals(""))
                hide = true;

            if (cursor.isFirst())
                hide = true;
            view.setVisibility(hide ? View.GONE : View.VISIBLE);
            return true;
        }
        if (view.getId() == R.id.maps_map_item_header) {
            // in the search the header is not shown because the search header
            // with the total number of results takes its place

            String headerString = getHeaderString(cursor, 2);
            // Outside search, each row whose first letter differs from the row above gets that
            // letter as a header.
            if (!isSearch && !headerString.equals("")) {
                ((TextView) view).setText(headerString);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }

            return true;
        }
        return false;
    }

    private void updateMapNameView(TextView view, String name) {
        view.setText(name);
    }

    private void updateCountrynameView(TextView view, String countryName) {
        // The country name is shown with a ", " prefix.
        view.setText(", " + countryName);
    }

    private void updateSizeView(TextView view, int mapId, AvailableMap.AvailableMapSizeHelper sizeHelper) {

        // if wiki articles are not downloaded we just show the map size here
        // otherwise we show the total size
        if (PreferenceHelper.getInstance(getActivity()).isDownloadWikiAlongWithMapEnabled()) {
            view.setText(", " + sizeHelper.getTotalSizeMB());
        } else {
            view.setText(", " + sizeHelper.getMapSizeMB());
        }

        // cache the map size
        getMapSizes().put(mapId,sizeHelper);
    }

    private void updateArticleCountView(TextView view, Integer articleCount) {
        // A null count is shown as 0, and the plural form is chosen from the count.
        if (articleCount == null)
            articleCount = 0;
        view.setText(getResources().getQuantityString(R.plurals.searchResultArticles, articleCount, articleCount));
    }

    private void updateIconView(ImageView view, int mapId) {
        // getDownloadedMapIds builds the list on first use, so the first row bound triggers the
        // installed-maps query.
        if (getDownloadedMapIds().contains(mapId)) {
            view.setImageResource(R.drawable.ic_downloaded_map);
        } else {
            view.setImageResource(R.drawable.ic_download);
        }
    }

    /**
     * Returns the uppercased first letter of the column when it differs from the previous row's,
     * or "" when it is the same. It peeks at the previous row and then calls moveToNext, so the
     * cursor ends where it started for the bindings that follow. On the first row, moveToPrevious
     * fails and moveToFirst restores the row, which yields that row's letter. For example, "bonn"
     * after "Berlin" gives "". "A" is returned only when the cursor has no first row.
     */
    private String getHeaderString(Cursor cursor, int columnIndex) {
        String current = null;

        try {
            current = cursor.getString(columnIndex).toUpperCase().substring(0, 1);

            if (cursor.moveToPrevious()) {
                String previous = cursor.getString(columnIndex).toUpperCase().substring(0, 1);

                cursor.moveToNext();
                if (current.equals(previous))
                    return "";
                else return current;
            }
        } catch (Exception e) {
        }

        if (cursor.moveToFirst()) {
            return cursor.getString(columnIndex).toUpperCase().substring(0, 1);
        }

        return "A";
    }

    public Mode getMode() {
        return mode;
    }

    public void updateSearchQuery(final String query) {
        // The query is kept so that onCallableFinished can choose the empty text. Each call
        // replaces the adapter's callable, which captures this query.
        paramSearchQuery = query;
        if (mAdapter instanceof BackgroundCallableArrayAdapter) {
            ((BackgroundCallableArrayAdapter) mAdapter).setCallable(new Callable<Collection<? extends AvailableMap>>() {
                @Override
                public Collection<AvailableMap> call() throws Exception {
                    // Null or short queries produce an empty list without calling
                    // searchForAvailableMaps. For example, "Ro" has 2 characters and gives no
                    // results.
                    if (query == null || query.length() < MIN_MAP_SEARCH_CHARACTERS)
                        return new ArrayList<>();
                    return MapManager.getInstance().searchForAvailableMaps(query);
                }
            });
        }
    }

    private AllMapsActivity getAllMapsActivity() {
        // The cast throws ClassCastException if the host is not an AllMapsActivity.
        return (AllMapsActivity) getActivity();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // Any change of scroll state closes the soft keyboard, as long as an activity is attached.
        if (getAllMapsActivity() != null)
            getAllMapsActivity().closeKeyboard();
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
    }

    @Override
    public void onCallableFinished() {
        Logger.d("AllMapsListFragment.onCallableFinished");
        // getResources needs the fragment to be added, and the search header exists only in search
        // mode. Both are checked before the texts are updated.
        if (isSearch && tvSearchHeader != null && isAdded() && !isDetached()) {
            // getCount counts only adapter rows. The search header is attached to the ListView,
            // not the adapter, so it is not counted.
            tvSearchHeader.setText(getResources().getQuantityString(R.plurals.searchResultGuides, mAdapter.getCount(), mAdapter.getCount()));
            // With a query of 3 or more characters the empty view says no maps were found.
            // Otherwise it keeps the hint to type a longer query.
            tvEmpty.setText((paramSearchQuery!=null && paramSearchQuery.length()>=3)?R.string.no_maps_found_search:R.string.no_maps_found_search_empty_query);
        }
    }

    public List<Integer> getDownloadedMapIds () {
        if (downloadedMapIds == null) {
            downloadedMapIds = new ArrayList<>();
            for (DownloadedMap downloadedMap : MapManager.getInstance().getInstalledDownloadedMaps()) {
                downloadedMapIds.add(downloadedMap.getMapId());
            }
        }
        return downloadedMapIds;
    }

    /**
     * Created on first access, and filled row by row through updateSizeView.
     */
    public Map<Integer,AvailableMap.AvailableMapSizeHelper> getMapSizes() {
        if (mapSizesCache == null) {
            mapSizesCache = new HashMap<>();
        }
        return mapSizesCache;
    }

    /**
     * Mode names travel as strings in the "mode" extra and are parsed with valueOf, so renaming a
     * constant breaks existing browse intents.
     */
    public enum Mode {
        LISTCONTINENTS,
        LISTCOUNTRIES,
        LISTSTATES,
        LISTCATEGORIES,
        LISTAVAILABLEMAPS
    }

    /**
     * Caches the child views of a recycled search row. getCellView stores it as the row's tag.
     */
    private static class AvMapViewHolder {
        private TextView name;
        private TextView country;
        private TextView size;
        private TextView articleCount;
        private ImageView icon;
        private View divider;
        private TextView header;
    }

    /**
     * In each projection, column 0 is aliased to _id because CursorAdapter requires that column.
     * The index constants must match the positions in the projection array.
     */
    private interface ContinentProjection {
        String[] projection = {
                "CONTINENTS.CONTINENT_ID AS _id",
                "CONTINENTS.CONTINENT_ID",
                "CONTINENTS_name_localized"
        };
        /**
         * ID reads the _id alias, which has the same value as the real id column at index 1.
         */
        int ID = 0;
        int NAME_LOCALIZED = 2;
    }

    private interface CountryProjection {
        String[] projection = {
                "COUNTRIES.COUNTRY_ID AS _id",
                "COUNTRIES.COUNTRY_ID",
                "COUNTRIES_name_localized",
                "COUNTRIES.ISO_CODE"
        };
        int ID = 0;
        int NAME_LOCALIZED = 2;
        int ISO_CODE = 3;
    }

    private interface StateProjection {
        String[] projection = {
                "STATES.STATE_ID_NUMERICAL AS _id",
                "STATES.STATE_ID_NUMERICAL",
                "STATES_name_localized"
        };
        int ID = 0;
        int NAME_LOCALIZED = 2;
    }

    private interface CategoryProjection {
        String[] projection = {
                "CATEGORIES.CATEGORY_ID AS _id",
                "CATEGORIES.CATEGORY_ID",
                "CATEGORIES_name_localized"
        };
        int ID = 0;
        int NAME_LOCALIZED = 2;
    }

    /**
     * The browse row binding reads ID, DOWNLOAD_SIZE_LOCALIZED and WIKI_DOWNLOAD_SIZE_LOCALIZED by
     * index. Index 2 (NAME_LOCALIZED) is also used for letter grouping.
     */
    private interface AvailableMapProjection {
        String[] projection = {
                "MAPS.MAP_ID AS _id",
                "MAPS.MAP_ID",
                "MAPS_name_localized",
                "MAPS_wiki_article_localized",
                "MAPS_download_size_localized",
                "MAPS_wiki_download_size_localized",
                "COUNTRIES_name_localized"
        };
        int ID = 0;
        int NAME_LOCALIZED = 2;
        int WIKI_ARTICLE_LOCALIZED = 3;
        int DOWNLOAD_SIZE_LOCALIZED = 4;
        int WIKI_DOWNLOAD_SIZE_LOCALIZED = 5;
        int COUNTRY_NAME_LOCALIZED = 6;
    }
}
