/*
 * Lets the user download, update or delete one map, with an optional wiki add-on, and sends limit
 * cases to the host's buy dialog. onResume reads the map id from the activity's intent, loads the
 * map, fills labels and buttons, and starts FetchSizeTask to fetch the map and wiki download
 * sizes. The click handlers set in onActivityCreated share the map, mapId and size fields with it.
 * The host activity must be an InAppPurchaseActivity, since buy dialogs are opened by casting to
 * it.
 */
package com.elbedor.android.lib.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.maps.AvailableMap;
import com.elbedor.android.lib.maps.Map;
import com.elbedor.android.lib.maps.MapProvider;

/**
 * Buy Pro Package
 */
public class BuyProFragment extends ElbedorFragment {
    public static final String TRACK_BUYPRO = "/buy/";
    public static final String TRACK_BUYPRO_DIALOG_WIKI = "/buy/WikiLimitReachedDialog";
	public static final String TRACK_BUYPRO_DIALOG_MAPLIMIT = "/buy/MapLimitReachedDialog";

    public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.buypro_fragment,
            container, false);
        return(root);
    }
    
	private TextView wikiPlusLabelCount;

    AvailableMap map;
	/**
	 * Both sizes start at zero and are filled in by FetchSizeTask; updateDownloadSize sums them
	 * for the hint.
	 */
	long binSize;
	long wikiSize;
	int mapId;
	private Button downloadButton;
	private ToggleButton wikiButton;
	private TextView downloadHint;
	private TextView mapName;
	private TextView mapCountry;
	private Button deleteButton;
	/**
	 * Set by downloadMap and read later by the confirmation dialog's yes handler.
	 */
	private int mapToLoad;

    @Override
    public void onActivityCreated( final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Lookups go through the activity's view hierarchy, which by this callback holds the
		// fragment's inflated layout.
		downloadButton = findButtonViewById(R.id.download_download);
		wikiButton = (ToggleButton) getActivity().findViewById(R.id.download_plus);
		downloadHint = findTextViewById(R.id.download_hint);
		mapName = findTextViewById(R.id.download_mapname);
		mapCountry = findTextViewById(R.id.download_country);
		deleteButton = findButtonViewById(R.id.download_delete);
		wikiPlusLabelCount = findTextViewById(R.id.download_wikiplus_countlabel);

		wikiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

				if (wikiButton.isChecked())
					Logger.track("button", "enabled", "BuyPro.WikiButton", 0);
				else
					Logger.track("button", "disabled", "BuyPro.WikiButton", 0);

				updateDownloadSize();

				// When the wiki isn't allowed for this map, a newly checked toggle is reverted,
				// the hint is recomputed without the wiki size and the buy dialog is shown.
				// Otherwise, for a user with neither the consumed promotion nor the plus package,
				// checking the toggle for a wiki not stored locally shows how many free wiki
				// downloads are left.
				if (!MapProvider.getInstance().isWikiDownloadAllowed(map)) {
					if (wikiButton.isChecked()) {
						wikiButton.setChecked(false);
						updateDownloadSize();

						((InAppPurchaseActivity) getActivity())
								.showBuyDialog(R.string.buy_plus_wikilimit_text);
					}
				} else if (!MapProvider.getInstance().hasConsumedPromotion() && !MapProvider.getInstance().hasPlusPackage()) {
					// when the wiki plus checkbox is enabled
					if (wikiButton.isChecked()) {
						// check if the wiki is already downloaded
						if (!MapProvider.getInstance().existsLocalLocalizedWiki(map)) {
							// display remaining downloads dialog
							showWikiLeftDialog(map);

						}
					}
				}
            }

        });
		
		downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Logger.track("button", "clicked", "BuyPro.Download", 0);
				downloadMap(mapId, wikiButton.isChecked());
            }

        });

		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.confirm_delete, map.getIName()))
						.setCancelable(true)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Deletion runs as a background task and the my-maps screen opens
								// at once, so that screen may appear before the map is gone.
								MapProvider.getInstance().new DeleteMapTask().execute(new Integer[]{mapId});

								CityMaps2GoActivity.startMyMapsActivity(getActivity());
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (dialog != null) {
									dialog.cancel();
								}
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

	}
	

	@Override
	public void onResume() {
		super.onResume();
		// A missing extra gives 0, which is treated as no map: the layout keeps its defaults and
		// no sizes are fetched.
		mapId = getActivity().getIntent().getIntExtra("mapId", 0);
		if (mapId == 0)	{
			Logger.e("BuyProFragment.onResume", "missing mapid");
		} else {
			// A NotAvailableException anywhere in this block skips the rest of the setup and is
			// only logged.
			try {
				map = MapProvider.getInstance().getAvailableMap(mapId);
				mapName.setText(map.getIName());
				mapCountry.setText(map.getICountry());

				// when the map is already downloaded, set the button to update
                if (MapProvider.getInstance().isDownloaded(mapId)) {
                    downloadButton.setText(R.string.update);
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    downloadButton.setText(R.string.download);
                    deleteButton.setVisibility(View.GONE);
                }

                Logger.d("BuyProFragment.onResume", "articles:" + map.getWikiArticlesCountLocalized());
				// The count is passed twice, once to pick the plural form and once as the format
				// argument; 1 gives the singular text, 250 gives the plural one showing 250.
				wikiPlusLabelCount.setText(getResources().getQuantityString(R.plurals.articles, map.getWikiArticlesCountLocalized(), map.getWikiArticlesCountLocalized()));
				// The toggle starts checked when the localized wiki already exists locally, so a
				// later download keeps it unless the user unchecks it.
				wikiButton.setChecked(MapProvider.getInstance().existsLocalLocalizedWiki(map));
				// Runs before the fetch so the hint shows at once, using the sizes still in the
				// fields (zero on first open) until FetchSizeTask refreshes it.
				updateDownloadSize();
				new FetchSizeTask().execute();
			} catch (NotAvailableException ex) {
				Logger.e("BuyProFragment.onResume", ex);
			}
		}
	}

	
	private void updateDownloadSize() {
		// Example: binSize 40000000 and wikiSize 15000000 give 55000000 to formatMB when the
		// toggle is checked, and 40000000 when it isn't.
		long showSize = binSize;
		if (wikiButton.isChecked()) {
			showSize += wikiSize;
		}
		this.downloadHint.setText(getString(R.string.download_hint, StringHelper.formatMB(showSize)));
	}


	private TextView findTextViewById(int id) {
		return (TextView) getActivity().findViewById(id);
	}

    private Button findButtonViewById(int id) {
        return (Button) getActivity().findViewById(id);
    }

	private void showWikiLeftDialog(Map map) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		int left = MapProvider.getInstance().getWikiDownloadsLeft();
		builder.setMessage(getResources().getQuantityString(R.plurals.numberOfWikiDownloadsLeft, left));
		builder.setTitle(R.string.wiki_plus);
		builder.setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void downloadMap(int mapId, boolean downloadWiki) {
		Logger.d("BuyProFragment.downloadMap", "count:" + MapProvider.getInstance().getMapCountPreference() + ", max:" + MapProvider.getInstance().getMaxMapCountPreference() + ", hasPlus:" + MapProvider.getInstance().hasPlusPackage());

		mapToLoad = mapId;
        	            	
		// if the user has reached the maps2go limit, start an alert asking him whether he
		// want's to get the unlimited maps2go
		if (MapProvider.getInstance().getMapCountPreference() >= MapProvider.getInstance().getMaxMapCountPreference() 
				&& !MapProvider.getInstance().hasPlusPackage() 
				&& !MapProvider.getInstance().isDownloaded(mapToLoad)) {
    		// Example: with 3 maps counted, a max of 3, no plus package and a map not yet
    		// downloaded, the buy dialog opens; updating an already downloaded map is never
    		// blocked by the limit.
    		Logger.d("BuyProFragment.downloadMap", "user has max maps and no plus package");
        	((InAppPurchaseActivity)getActivity()).showBuyDialog(R.string.buy_plus_maplimit_text);

		} else {
			AvailableMap map;
			try {
				// Any exception, not only NotAvailableException, ends the request after logging,
				// with no dialog shown.
				map = MapProvider.getInstance().getAvailableMap(mapToLoad);
			} catch (Exception ex) {
				Logger.e("BuyProFragment.onListItemClick", ex);
				return;
			}

			// the user is eligible to download a map
			// then we do a confirmation dialog to prevent accidental downloads
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String msg;

			// if the map is already loaded, it will be updated
			if (MapProvider.getInstance().isDownloaded(mapToLoad)) {
				msg = getString(R.string.do_you_want_update, map.getIName());
			}
			// if the user has a plus package, no remaining count is shown
			else if (MapProvider.getInstance().hasPlusPackage()) {
				msg = getString(R.string.do_you_want_do_download, map.getIName());
			} else {
				// The maps-left count picks the plural form and is also the first format argument,
				// followed by the map name.
				msg = getResources().getQuantityString(R.plurals.numberOfMapDownloadsLeft, MapProvider.getInstance().getMapsLeft(), 
						MapProvider.getInstance().getMapsLeft(), map.getIName());
			}

			builder
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The wiki choice is read from the toggle at the moment yes is
							// pressed.
							MapProvider.getInstance().downloadMap(mapToLoad, true, getActivity(), wikiButton.isChecked());
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	
	
	/**
	 * Fetches both sizes off the main thread into the shared fields. The two calls share one try,
	 * so if the first throws, both sizes keep their old values; if only the second throws, the map
	 * size is new and the wiki size old.
	 */
	private class FetchSizeTask extends AsyncTask<Object, Object, Object> {

	    protected Object doInBackground (Object...params) {
	      Logger.d("BuyProFragment.FetchSizeTask", "begin");
	      try {
	        binSize = MapProvider.getInstance().getDownloadBinFileSize(map);
	        wikiSize = MapProvider.getInstance().getDownloadWikiFileSize(map);
	      }
	      catch (Exception ex) {
		 		Logger.e("BuyProFragment.FetchSizeTask", ex);
		}
		  Logger.d("BuyProFragment.FetchSizeTask", "done");
	      return(null);
	    }

	    protected void onPostExecute(Object result) {
	    	// The hint is refreshed only while the fragment is visible, so a closed screen isn't
	    	// touched.
	    	if (isVisible()) {
	    		updateDownloadSize();
	    	}
	    }
	}
}
