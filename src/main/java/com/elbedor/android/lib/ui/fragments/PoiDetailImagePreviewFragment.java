/*
 * Shows one image page in a place's detail header, loading a web image into a Ken Burns view or
 * falling back to a bundled drawable. newInstance packs the small URL, large URL, fallback
 * resource id and pager position into the arguments, and onCreateView copies them into fields
 * before the first loadImage. A failed download sets hasErrorHappened; while the fragment is
 * resumed, a local "connectivity_online" broadcast clears the flag and retries. A loaded bitmap
 * for the page the host's pager currently shows is reported to the host's fragment, and a tap
 * anywhere on the page opens the image pager.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;
import com.elbedor.android.lib.ui.views.KenBurnsView;

public class PoiDetailImagePreviewFragment extends UlmFragment implements View.OnClickListener {
	
	/**
	 * Argument keys written by newInstance and read back in onCreateView.
	 */
	private static final String EXTRA_URL = "extra_url";
	private static final String EXTRA_URL_LARGE = "extra_url_large";
	private static final String EXTRA_RES_ID = "extra_res_id";
	private static final String EXTRA_POSITION = "extra_pos";
	private ImageView ivDefault;
	private KenBurnsView ivKenBurns;
	private String urlSmall;
	private String urlLarge;
	private int resId;
	private int pos;
	
	/**
	 * Clears the flag before calling loadImage, so repeated broadcasts after one failure trigger
	 * only one retry, and a retry that fails again sets the flag anew in onErrorResponse.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("connectivity_online")) {
				if (hasErrorHappened) {
					hasErrorHappened = false;
					loadImage();
				}
			}
		}
	};
	/**
	 * Set only by onErrorResponse and cleared only by mReceiver, so a retry is attempted only
	 * after a real load error.
	 */
	private boolean hasErrorHappened;
	
	/**
	 * url and urlLarge may be null, which makes loadImage show the drawable; an imgResId of 0
	 * selects the default header drawable.
	 */
	public static final PoiDetailImagePreviewFragment newInstance(int imgResId, String url, String urlLarge, int position) {
		Logger.i("PoiDetailImagePreviewFragment().newInstance() - imgResId: " + imgResId + " uri: " + url);
		final PoiDetailImagePreviewFragment f = new PoiDetailImagePreviewFragment();
		final Bundle b = new Bundle();
		b.putInt(EXTRA_RES_ID, imgResId);
	    b.putString(EXTRA_URL, url);
	    b.putString(EXTRA_URL_LARGE, urlLarge);
	    b.putInt(EXTRA_POSITION, position);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("connectivity_online");
		// Registered here and unregistered in onPause, so connectivity retries happen only while
		// the page is resumed, and always after onCreateView has filled the fields loadImage
		// reads.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
	}
	
	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_poi_detail_image_preview, null);
		v.setOnClickListener(this);
		ivDefault = (ImageView) v.findViewById(R.id.iv_poi_detail_image_default);
		ivKenBurns = (KenBurnsView) v.findViewById(R.id.iv_poi_detail_image_ken_burns);
		// The fields must be filled before loadImage runs, since it reads all of them.
		urlSmall = getArguments().getString(EXTRA_URL);
		urlLarge = getArguments().getString(EXTRA_URL_LARGE);
		resId = getArguments().getInt(EXTRA_RES_ID);
		pos = getArguments().getInt(EXTRA_POSITION);
		loadImage();
		return v;
	}
	
	private void loadImage() {
		// urlLarge is only checked here and never loaded; if either URL is null the fallback
		// branch runs.
		if (urlSmall != null && urlLarge != null) {
			String url = urlSmall;
			Logger.i("PoiDetailImagePreviewFragment().url: " + url);
	 		// Volley's ImageLoader may call onResponse first with isImmediate true and a null
	 		// bitmap when the image is not cached, then again once it arrives, which is why the
	 		// bitmap is null-checked.
	 		CityMaps2GoApplication.get().getImageLoader().get(url, new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					Logger.i("PoiDetailImagePreviewFragment().onResponse", "isImmediate: " + isImmediate + " response: " + response.toString());
					if (response.getBitmap() != null) {
						Logger.i("PoiDetailImagePreviewFragment().onResponse", "response.getBitmap() is not null - bytes: " + response.getBitmap().getByteCount());
						ivKenBurns.setImageBitmap(response.getBitmap());
						// Casts the host to PoiDetailActivity; the host fragment is told only when
						// the activity is alive and this page's pos matches the pager position,
						// e.g. pos 2 with the pager on page 2.
						if (getActivity() != null && !getActivity().isFinishing() && pos == ((PoiDetailActivity) PoiDetailImagePreviewFragment.this.getActivity()).getPagerPosition()) {
							((PoiDetailActivity) PoiDetailImagePreviewFragment.this.getActivity()).getFragment().onFirstImageLoaded();
						}
					}
				}
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Logger.i("PoiDetailImagePreviewFragment().onErrorResponse", "volleyError: " + volleyError.getMessage());
					hasErrorHappened = true;
					// An error leaves the Ken Burns view untouched and shows the fallback in the
					// default view: resId 0 gives mapcat_1_header, any other value is used as
					// given.
					ivDefault.setImageResource(resId == 0 ? R.drawable.mapcat_1_header : resId);
				}
			});
		} else {
			Logger.i("PoiDetailImagePreviewFragment().redId: " + resId);
			ivDefault.setImageResource(resId == 0 ? R.drawable.mapcat_1_header : resId);
		}
	}

	/**
	 * Receives taps on the page's root view, which onCreateView registers, and casts the host to
	 * PoiDetailActivity.
	 */
	@Override
	public void onClick(View v) {
		((PoiDetailActivity) getActivity()).getFragment().startPoiDetailImagePagerActivity();
	}

}
