package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.activities.ViewPoiFragment;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubImage;
import com.elbedor.android.lib.hub.requests.BookingImagesRequest;
import com.elbedor.android.lib.hub.requests.PoiImagesRequest;
import com.elbedor.android.lib.maps.AddonEntry;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailImagePagerActivity;
import com.elbedor.android.lib.ui.adapters.PoiDetailImagePreviewAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;
import com.elbedor.android.lib.ui.views.PoiInformationView;

import java.util.ArrayList;

/**
 * The details of a map object of a downloaded map: its images in a pager over the header of its
 * category, its name and type, and a row each for where it lies, its opening hours, phone,
 * website and hotel prices.
 */
public class PoiDetailFragment extends UlmFragment {

    private static final int REQUEST_IMAGE_PAGER = 1;

    private ViewPager vpImages;
    private ImageView ivHeader;
    private PoiDetailImagePreviewAdapter imageAdapter;

    /** The booking site: the desktop one on a tablet, else the mobile one. */
    public static String getBookingDomain(Context context) {
        return ViewPoiFragment.getBookingDomain();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poi_detail, container, false);
        // The map object is read from the host activity's intent, not from the fragment's
        // arguments, so the host must carry that extra.
        MapObject mapObject = getActivity().getIntent().getParcelableExtra(PoiDetailActivity.EXTRA_MAP_OBJECT);
        Poi poi = mapObject.getPoi();
        PoiType type = poi != null ? poi.getType() : null;
        ((TextView) view.findViewById(R.id.tv_poi_name)).setText(mapObject.getName());
        ((TextView) view.findViewById(R.id.tv_poi_category)).setText(type != null ? type.getName() : getString(R.string.my_saved_place));
        // Without a type the header comes from category id 0.
        int header = new Category(type != null ? type.getCat1_id() : 0).getPhotoPlaceholderDrawableResourceId();
        ivHeader = (ImageView) view.findViewById(R.id.iv_poi_cover_image_placeholder);
        ivHeader.setImageResource(header);
        vpImages = (ViewPager) view.findViewById(R.id.pager);
        // Starts with no images and the header as placeholder; pages are added once the hub
        // answers.
        imageAdapter = new PoiDetailImagePreviewAdapter(getChildFragmentManager(), new ArrayList<HubImage>(), header);
        vpImages.setAdapter(imageAdapter);

        LinearLayout rows = (LinearLayout) view.findViewById(R.id.ll_poi_information_view);
        if (poi != null) {
            // Stays null when the boundary is not available.
            String where = null;
            try {
                where = poi.getBoundary().getName();
            } catch (NotAvailableException e) {
                // the address row shows the street alone
            }
            addRow(rows, PoiInformationView.Mode.ADDRESS, poi.getStreetLabel(), where);
            addRow(rows, PoiInformationView.Mode.OPENING_HOURS, poi.getOpening_hours(), null);
            addRow(rows, PoiInformationView.Mode.PHONE, poi.getPhone(), null);
            addRow(rows, PoiInformationView.Mode.WEBSITE, poi.getWebsite(), null);
            AddonEntry hotel = poi.getAddonEntry();
            // A price row only when the hotel has a minimum booking price.
            if (hotel != null && hotel.getBooking_price_min() != null) {
                addRow(rows, PoiInformationView.Mode.BOOKING_PRICE, hotel.getPriceLabel(getActivity()), null);
            }
            // Only a map object with a POI asks the hub for images; any other keeps the header.
            requestImages(poi);
        }
        return view;
    }

    /** The hub's images of the map object: a hotel of the addon has its booking's, the others their own. */
    private void requestImages(Poi poi) {
        if (poi.hasAddonEntry()) {
            ElbedorHub.getInstance().query(new BookingImagesRequest(poi.getId(), response -> {
                // Only the first hotel's images are used; a missing or empty hotel list leaves the
                // header.
                if (response.getHotels() != null && !response.getHotels().isEmpty()) {
                    showImages(response.getHotels().get(0).getImages());
                }
            }, null));
        } else {
            ElbedorHub.getInstance().query(new PoiImagesRequest(poi.getId(), null, response -> showImages(response.getImages()), null));
        }
    }

    /** The pager's pages; the category's header stays until the first one shows. */
    private void showImages(ArrayList<HubImage> images) {
        // The answer may come after the fragment left its activity; then, or when it has no
        // images, nothing changes.
        if (images != null && isAdded()) {
            imageAdapter.getImages().addAll(images);
            imageAdapter.notifyDataSetChanged();
        }
    }

    /** A row of the text (and, for the address, of where it lies), where there is a text. */
    private void addRow(LinearLayout rows, PoiInformationView.Mode mode, String text, String where) {
        // The address row shows when either the street or where it lies is there, in view B with
        // both texts.
        if (mode == PoiInformationView.Mode.ADDRESS && (StringHelper.isNotEmpty(text) || StringHelper.isNotEmpty(where))) {
            PoiInformationView row = new PoiInformationView(getActivity(), PoiInformationView.ViewType.VIEW_TYPE_B, mode);
            row.setDataB(text, where, true);
            rows.addView(row);
        } else if (mode != PoiInformationView.Mode.ADDRESS && StringHelper.isNotEmpty(text)) {
            PoiInformationView row = new PoiInformationView(getActivity(), PoiInformationView.ViewType.VIEW_TYPE_A, mode);
            row.setDataA(text);
            rows.addView(row);
        }
    }

    public int getPagerPosition() {
        return vpImages.getCurrentItem();
    }

    /** The pager's first image showed: it takes the place of the category's header. */
    public void onFirstImageLoaded() {
        ivHeader.setVisibility(View.INVISIBLE);
    }

    /** Shows the images full screen, from the one showing; back there shows the one picked there. */
    public void startPoiDetailImagePagerActivity() {
        Intent intent = new Intent(getActivity(), PoiDetailImagePagerActivity.class);
        // The list the pager shows, so the positions match between both pagers.
        intent.putParcelableArrayListExtra(PoiDetailImagePagerActivity.EXTRA_HUB_IMAGES, imageAdapter.getImages());
        intent.putExtra(PoiDetailImagePagerActivity.EXTRA_POSITION, getPagerPosition());
        startActivityForResult(intent, REQUEST_IMAGE_PAGER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result carrying data moves the pager; with no position in it, the first image
        // shows.
        if (requestCode == REQUEST_IMAGE_PAGER && data != null) {
            vpImages.setCurrentItem(data.getIntExtra(PoiDetailImagePagerActivity.EXTRA_POSITION, 0));
        }
    }
}
