package com.elbedor.android.lib.ui.fragments.supertypes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

import java.util.List;
import java.util.Vector;

/**
 * This is a fragment that manages the display of a list made of a string as label, a icon, a checkbox
 * and a hyperlink. All these fields are optional.
 */
public abstract class AbstractListSettingsFragment extends UlmFragment {
	/**
	 * list put in the currently displayed view
	 */
	private ListView list;

	/**
	 * adapter of the {@link #list}
	 */
	public DetailAdapter adapter;

	/**
	 * layout inflater to load list view items, saved in {@link #inflater} field
	 */
	private LayoutInflater inflater;

	/**
	 * list of {@link com.elbedor.android.lib.ui.fragments.supertypes.AbstractListSettingsFragment.Detail} items
	 * where {@link com.elbedor.android.lib.ui.fragments.supertypes.AbstractListSettingsFragment.Detail} is a
	 * inner class storing fields of each item like icon, label, checkbox and hyperlink
	 */
	public List<Detail> settings;


	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater is kept so the adapter can inflate rows later.
		View root = inflater.inflate(R.layout.listsettings_fragment, container, false);

		this.inflater = inflater;

		return root;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The list is looked up in the activity's views, so it is only found once the fragment
		// view is attached.
		list = (ListView) getActivity().findViewById(R.id.listsettings_list);

		if (list == null) {
			Logger.e("AbstractListSettingsFragment.onActivityCreated: list view was not found");
		} else {
			// Subclasses fill settings in createDetails; the adapter shares this same list, so
			// later changes appear after notifyDataSetChanged.
			settings = new Vector<Detail>();
			createDetails();
			adapter = new DetailAdapter(settings);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new OnSettingsClickListenter());

			list.setPadding( 0, ((ElbedorActivity) getActivity()).getTintManager().getConfig().getPixelInsetTop(true), 0, ((ElbedorActivity) getActivity()).getTintManager().getConfig().getPixelInsetBottom() );
		}
	}

	/**
	 * Update the list of items, reloading {@link #settings} field
	 */
	public void invalidate() {
		// Only valid after onActivityCreated found the list; otherwise settings and adapter are
		// still null.
		settings.clear();
		createDetails();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Add a detail to list of items based on its icon resource and its label resource and no url (so it will not display a hyperlink)
	 * @param icon icon resource id
	 * @param label label resource id
	 */
	public void addDetail(int icon, int label) {
		addDetail(icon, label, null);
	}

	/**
	 * Add a detail to list of items based on its icon resource id, its label resource id, its url and its label as string
	 * Indentation is available with indent and checkbox is available with checked
	 * @param icon icon resource id
	 * @param label label resource id
	 * @param url hyperlink
	 * @param labelStr label as string
	 * @param indent indent of the label
	 * @param checked value of the checkbox
	 */
	public void addDetail(int icon, int label, String url, String labelStr, int indent, Boolean checked) {
		settings.add(new Detail(icon, label, url, labelStr, indent, checked));
	}

	/**
	 * Add a detail to list of items based on its icon resource id, its label resource id and its url
	 * @param icon icon resource id
	 * @param label label resource id
	 * @param url hyperlink
	 */
	public void addDetail(int icon, int label, String url) {
		settings.add(new Detail(icon, label, url, null, 0, null));
	}

	/**
	 * Method called to fill the list of {@link #settings}
	 */
	public abstract void createDetails();

	/**
	 * Method called when user clicks on an item.
	 * @param item item clicked
	 * @param checked value of the checkbox of this item if it exists, {@code null} otherwise
	 */
	public abstract void handleItemClick(Detail item, Boolean checked);

	/**
	 * List item fields.
	 * Contains a label with optional indent and icon. Clicking on any part of the line opens a hyperlink,
	 * if any. Lines may contain a checkbox.
	 */
	public class Detail {
		public int iconRes;
		public int labelRes;
		public int indent = 0;
		public String url;
		public String labelStr;
		public Boolean checked;

		public Detail(int icon, int label, String url, String labelStr, int indent, Boolean checked) {
			iconRes = icon;
			labelRes = label;
			this.indent = indent;
			this.url = url;
			this.labelStr = labelStr;
			this.checked = checked;
		}
	}

	/**
	 * Inner adapter class that is used in {@link #list}
	 */
	private class DetailAdapter extends BaseAdapter {
		private List<Detail> details;

		public DetailAdapter(List<Detail> details) {
			this.details = details;
		}

		@Override
		public int getCount() {
			return details.size();
		}

		@Override
		public Object getItem(int index) {
			return details.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_settings, null);
			}

			Detail detail = details.get(position);
			TextView text = ((TextView) convertView.findViewById(R.id.listitem_settings_label));

			// A positive resource id wins; otherwise labelStr is shown, which may be null.
			if (detail.labelRes > 0) {
				text.setText(getResources().getString(detail.labelRes));
			} else {
				text.setText(detail.labelStr);
			}

			CheckBox box = ((CheckBox) convertView.findViewById(R.id.listitem_settings_checkbox));
			// A null checked value means the row has no checkbox.
			if (detail.checked == null) {
				box.setVisibility(View.GONE);
			} else {
				// detach the listener of a recycled row before changing its state
				box.setOnCheckedChangeListener(null);
				box.setChecked(detail.checked);
				box.setOnCheckedChangeListener(new ToggleListener(detail));
				box.setVisibility(View.VISIBLE);
			}

			// Padding is captured once from the first row and reused, so indents never stack when
			// rows are recycled.
			if (originalLabelPaddingLeft == null) {
				originalLabelPaddingLeft = text.getPaddingLeft();
				originalLabelPaddingRight = text.getPaddingRight();
				originalLabelPaddingTop = text.getPaddingTop();
				originalLabelPaddingBottom = text.getPaddingBottom();
			}

			// Indent is given in dp, e.g. indent 16 at density 2.0 adds 32px to the left padding.
			if (detail.indent > 0) {
				int pxIndent = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, detail.indent, getResources().getDisplayMetrics()));
				text.setPadding(originalLabelPaddingLeft + pxIndent, originalLabelPaddingTop, originalLabelPaddingRight, originalLabelPaddingBottom);
			} else {
				text.setPadding(originalLabelPaddingLeft, originalLabelPaddingTop, originalLabelPaddingRight, originalLabelPaddingBottom);
			}

			ImageView img = ((ImageView) convertView.findViewById(R.id.listitem_settings_image));
			// Icon id 0 means no icon.
			if (detail.iconRes == 0) {
				img.setVisibility(View.GONE);
			} else {
				img.setVisibility(View.VISIBLE);
				img.setImageResource(detail.iconRes);
			}

			return convertView;
		}


		/**
		 * Null until the first row is bound; all four are set together.
		 */
		private Integer originalLabelPaddingLeft;
		private Integer originalLabelPaddingRight;
		private Integer originalLabelPaddingTop;
		private Integer originalLabelPaddingBottom;
	}


	/**
	 * Private inner class that listens to list item clicks
	 */
	private class OnSettingsClickListenter implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// retrieve the clicked item
			Detail item = (Detail)list.getItemAtPosition(position);

			// handle item click
			handleItemClick(item, null);

			// if url is not empty, open it to user
			if (StringHelper.isNotEmpty(item.url)) {
				// creates intent to connect to url
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(item.url));
				startActivity(i);
			}
		}
	}

	/**
	 * Private inner class to handle checkbox clicks
 	 */
	private class ToggleListener implements CompoundButton.OnCheckedChangeListener {
		private Detail detail;
		public ToggleListener(Detail d) {
			detail = d;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			// Fires for every user toggle; programmatic changes in getView are silent because the
			// listener is detached first.
			handleItemClick(detail, isChecked);
		}
	}
}
