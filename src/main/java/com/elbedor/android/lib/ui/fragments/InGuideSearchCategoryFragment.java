/*
 * Lists the first-level POI categories in the in-guide search screen and passes the tapped
 * category to the hosting InGuideSearchActivity as the type to search for. onCreateView inflates
 * the layout, pads the list for the system bars, loads the categories from PoiProvider and binds
 * them through an inner ArrayAdapter that reuses rows with a view holder. The click handler and
 * the adapter read the same list, so a row position always indexes the same PoiType. Any change in
 * scroll state asks the activity to close the keyboard.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.manuelpeinado.fadingactionbar.Utils;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;

import java.util.List;

public class InGuideSearchCategoryFragment extends UlmFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
    private ListView listView;
    private RelativeLayout rlEmpty;

    private List<PoiType> poiCategories;
    private boolean shouldTryToGetMoreResults = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.v("InGuideSearchCategoryFragment.onCreate");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.v("InGuideSearchCategoryFragment.onCreateView");
        View view = inflater.inflate(R.layout.fragment_inguide_search_list, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        rlEmpty = (RelativeLayout) view.findViewById(R.id.empty);
        // With zero categories the list hides itself and shows the empty layout instead.
        listView.setEmptyView(rlEmpty);

        int padding = Utils.dpToPx(16, getActivity());
        // The sides get 16dp converted to pixels, while the top and bottom use the tint manager's
        // insets so the first and last rows are not drawn under the status/action bar or the
        // navigation bar.
        listView.setPadding(padding, getTintManager().getConfig().getPixelInsetTop(true), padding, this.getTintManager().getConfig().getPixelInsetBottom());
        // This must run before any click arrives, because onItemClick indexes this list by row
        // position; the adapter below gets the same list instance.
        poiCategories = PoiProvider.getInstance(getActivity()).getPoitypeCacheFirstLevel();

        PoiTypeAdapter adapter;
        adapter = new PoiTypeAdapter(getActivity(), R.layout.listitem_poi_category, R.id.poi_category_tv, poiCategories);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ((InGuideSearchActivity)getActivity()).setPoiTypeForQuery(poiCategories.get(position));
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Scroll callbacks can arrive after the fragment is detached, when getActivity() returns
        // null; every state change, including back to idle, closes the keyboard.
        if((InGuideSearchActivity)getActivity() != null) {
            ((InGuideSearchActivity)getActivity()).closeKeyboard();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Count, item and id are all read from the list passed in, and each row shows that PoiType's
     * name and drawable.
     */
    private class PoiTypeAdapter extends ArrayAdapter<PoiType> {

        private List<PoiType> items;
        private boolean isNewMap;

        public PoiTypeAdapter(Context context, int resource, int textViewResourceId, List<PoiType> items) {
            super(context, resource, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public PoiType getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the POI object type ids, so the id passed to onItemClick is the type id
            // rather than the position.
            return items.get(position).getObj_type_id();
        }

        public View getView(int position, View v, ViewGroup parent) {
            // A null convertView means no recycled row is available, so the layout is inflated and
            // its holder built once and stored as the tag; recycled rows skip the findViewById
            // calls.
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.listitem_poi_category, null);
                ViewHolder holder = new ViewHolder();
                holder.tvTitle = (TextView) v.findViewById(R.id.poi_category_tv);
                holder.ivIcon = (ImageView) v.findViewById(R.id.poi_category_iv);
                v.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) v.getTag();
            PoiType poiType = items.get(position);
            holder.tvTitle.setText(poiType.getName());
            holder.ivIcon.setImageResource(poiType.getDrawableResource());

            return v;
        }

        class ViewHolder {
            public TextView tvTitle;
            public ImageView ivIcon;
        }
    }
}
