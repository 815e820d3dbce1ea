/*
 * Shows a list of settings rows, each described by a Detail with an optional icon, label, link,
 * indent and checkbox. A subclass fills the shared settings list through addDetail from inside
 * createDetails. createDetails runs once when the activity is created and again on each
 * invalidate. The adapter reads that same list object, so the list must not be replaced after
 * creation. Row taps reach handleItemClick with a null checked value and then open the row's url
 * if it has one, while checkbox changes reach handleItemClick with the new state.
 */
package com.elbedor.android.lib.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;

import java.util.List;
import java.util.Vector;

public abstract class AbstractListSettingsFragment extends BasePayloadFragment {

	private ListView list;
	public DetailAdapter adapter;
	public List<Detail> settings;
	private LayoutInflater inflater;

	public AbstractListSettingsFragment() {
	}

	/**
	 * One settings row: a positive labelRes takes precedence over labelStr, an iconRes of 0 hides
	 * the icon, and indent is converted from dip and added to the label's left padding.
	 */
	public class Detail {
		public int iconRes;
		public int labelRes;
		public int indent;
		public String url;
		public String labelStr;
		public Boolean checked; // if null, no toggle displayed

		public Detail(int icon, int label, String url, String labelStr, int indent, Boolean checked) {
			this.iconRes = icon;
			this.labelRes = label;
			this.indent = indent;
			this.url = url;
			this.labelStr = labelStr;
			this.checked = checked;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.listsettings_fragment, container, false);
		this.inflater = inflater;
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The list is looked up in the activity's view tree rather than in this fragment's root;
		// when it is missing, settings and adapter stay null, so invalidate and addDetail must not
		// be called.
		list = (ListView) getActivity().findViewById(R.id.listsettings_list);
		if (list == null) {
			Logger.e("AbstractListSettingsFragment.onActivityCreated: list view was not found");
		} else {
			// A fresh list is created before createDetails so addDetail has a target; the adapter
			// then keeps this same list, which invalidate later clears and refills.
			settings = new Vector<Detail>();
			createDetails();
			adapter = new DetailAdapter(settings);
			list.setAdapter(adapter);

			list.setOnItemClickListener(new OnSettingsClickListenter());
		}
	}

	/**
	 * Rebuilds the rows in place: the list the adapter already holds is emptied and refilled, then
	 * the adapter is notified, so no new adapter is needed.
	 */
	public void invalidate() {
		settings.clear();
		createDetails();
		adapter.notifyDataSetChanged();

	}

	/**
	 * Receives null as checked for a row tap and the new state for a checkbox change, so
	 * implementations can tell the two apart by that argument.
	 */
	public abstract void handleItemClick(Detail item, Boolean checked);

	/**
	 * Implementations add rows through addDetail; rows appear in the order they were added.
	 */
	public abstract void createDetails();

	/**
	 * Adds a row with no link, no literal label, no indent and no checkbox.
	 */
	public void addDetail(int iconRes, int labelRes) {
		addDetail(iconRes, labelRes, null);
	}

	/**
	 * A null toggle hides the checkbox; a non-null value shows it with that initial state.
	 */
	public void addDetail(int iconRes, int labelRes, String url, String labelStr, int indent, Boolean toggle) {
		settings.add(new Detail(iconRes, labelRes, url, labelStr, indent, toggle));

	}

	public void addDetail(int icon, int label, String url) {
		settings.add(new Detail(icon, label, url, null, 0, null));
	}

	private class DetailAdapter extends BaseAdapter {

		private List<Detail> details;
		/**
		 * Label padding is captured from the first bound row, so an indent is added to the
		 * layout's own padding rather than to padding already raised by an earlier indent; e.g.
		 * 8px of layout padding plus an indent converting to 32px gives 40px.
		 */
		private Integer originalLabelPaddingLeft;
		private Integer originalLabelPaddingRight;
		private Integer originalLabelPaddingTop;
		private Integer originalLabelPaddingBottom;

		public DetailAdapter(List<Detail> details) {
			this.details = details;
		}

		@Override
		public int getCount() {
			return details.size();
		}

		@Override
		public Object getItem(int position) {
			return details.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused when offered; otherwise a new one is inflated without
			// a parent.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_settings, null);
			}

			Detail detail = details.get(position);
			TextView label = (TextView) convertView.findViewById(R.id.listitem_settings_label);
			if (detail.labelRes > 0) {
				label.setText(getResources().getString(detail.labelRes));
			} else {
				label.setText(detail.labelStr);
			}

			CheckBox toggle=(CheckBox)convertView.findViewById(R.id.listitem_settings_checkbox);
			if (detail.checked == null) {
				toggle.setVisibility(View.GONE);
			} else {
				toggle.setOnCheckedChangeListener(null);
				toggle.setChecked(detail.checked);
				// The listener is replaced on every bind, so a recycled checkbox reports to the
				// detail it currently shows. The previous listener is cleared before setChecked,
				// so binding a row reports no change.
				toggle.setOnCheckedChangeListener(new ToggleListener(detail));	
				toggle.setVisibility(View.VISIBLE);
			}
			

			if (originalLabelPaddingLeft == null) {
				originalLabelPaddingLeft = label.getPaddingLeft();
				originalLabelPaddingRight = label.getPaddingRight();
				originalLabelPaddingTop = label.getPaddingTop();
				originalLabelPaddingBottom = label.getPaddingBottom();
			}
			if (detail.indent > 0) {
				int pxIndent = FrameworkHelper.fromDipToPx(detail.indent);
				label.setPadding(originalLabelPaddingLeft + pxIndent, originalLabelPaddingTop,
						originalLabelPaddingRight, originalLabelPaddingBottom);
			} 

			ImageView image = (ImageView) convertView.findViewById(R.id.listitem_settings_image);
			// The image is made visible again in the else branch because a recycled view may have
			// been hidden by an earlier row.
			if (detail.iconRes == 0) {
				image.setVisibility(View.GONE);
			} else {
				image.setVisibility(View.VISIBLE);
				image.setImageResource(detail.iconRes);
			}

			return convertView;
		}

	}

	private class OnSettingsClickListenter implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The item is read back from the ListView by position, and handleItemClick runs before
			// any url is opened.
			Detail item = (Detail) list.getItemAtPosition(position);
			handleItemClick(item, null);
			if (StringHelper.isNotEmpty(item.url)) {
				// Opens the url with a generic VIEW intent and lets the system choose the handler.
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(item.url)));
			}
		}

	}

	private class ToggleListener implements CompoundButton.OnCheckedChangeListener {
		private Detail detail;

		public ToggleListener(Detail detail) {
			this.detail = detail;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Reports the detail captured at bind time together with the new checkbox state.
			handleItemClick(detail, isChecked);

		}

	}
}
