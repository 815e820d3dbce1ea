/*
 * Inflates one settings row and binds its icon, title and optional subtitle from resource ids,
 * with 0 meaning none for the icon and the subtitle. The switch and the sponsored label stay as
 * the layout has them until setSwitch or setSponsored is called.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;

/**
 * A row of the settings: icon (none for 0), title, optional subtitle, and a switch once one is
 * set. A tap on the row goes to the listener given, with the row as the view.
 */
public class SettingsItemView extends LinearLayout {

	private final TextView tvTitle;
	private final TextView tvSubTitle;
	private final TextView tvSponsored;
	private final CompoundButton sw;

	public SettingsItemView(Context context, OnClickListener listener, int iconResId, int titleResId) {
		// A subtitle id of 0 leaves the subtitle as the layout has it.
		this(context, listener, iconResId, titleResId, 0);
	}

	public SettingsItemView(Context context, OnClickListener listener, int iconResId, int titleResId, int subTitleResId) {
		super(context);
		inflate(context, R.layout.view_settings_item, this);
		tvTitle = findViewById(R.id.view_settings_time_tv_title);
		tvSubTitle = findViewById(R.id.view_settings_time_tv_sub);
		tvSponsored = findViewById(R.id.tv_settings_sponsored);
		sw = findViewById(R.id.view_settings_time_sw);
		ImageView icon = findViewById(R.id.view_settings_time_iv_icon);
		// With 0, the icon keeps whatever image the layout gives it.
		if (iconResId != 0) {
			icon.setImageResource(iconResId);
		}
		tvTitle.setText(titleResId);
		if (subTitleResId != 0) {
			setSubTitle(subTitleResId);
		}
		// The listener is set on the whole row, so it receives this view, not the switch.
		setOnClickListener(listener);
	}

	public void setSwitch(boolean checked) {
		// Setting the state also shows the switch; the checked state changes only through this
		// call or by the user.
		sw.setVisibility(VISIBLE);
		sw.setChecked(checked);
	}

	/**
	 * Reads the switch state even if the switch was never shown.
	 */
	public boolean isChecked() {
		return sw.isChecked();
	}

	/**
	 * Setting a subtitle also shows it; nothing in this class hides it afterwards.
	 */
	public void setSubTitle(int resId) {
		tvSubTitle.setText(resId);
		tvSubTitle.setVisibility(VISIBLE);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public void setSponsored(boolean sponsored) {
		tvSponsored.setVisibility(sponsored ? VISIBLE : GONE);
	}
}
