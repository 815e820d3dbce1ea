/*
 * Builds one row of place information in one of four layouts picked by ViewType. Mode picks the
 * icon and decides whether the row is clickable. All layouts are inflated, init reveals only the
 * one matching the type and binds its views, and setDataA, setDataB or setDataC must match that
 * type because the other types leave those fields null. setIcon needs ivIcon, which init binds
 * only for the A and B types. A click opens the website, the dialer, or a social profile, using
 * the text or id stored by setDataA.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.StringHelper;

/**
 * Inflates its layout into itself and handles its own clicks through onClick, which acts only on
 * website, phone and social modes.
 */
public class PoiInformationView extends LinearLayout implements OnClickListener {

    /**
     * Type a view.
     */
    public enum ViewType {
        /**
         * Entry -> contains only one text field and an icon.
         */
        VIEW_TYPE_A,

        /**
         * Entry -> contains only one text field and an icon.
         */
        VIEW_TYPE_A_PREVIEW,

        /**
         * Entry -> contains two text fields and an icon.
         */
        VIEW_TYPE_B,

        /**
         * Entry -> contains two text fields.
         */
        VIEW_TYPE_C
    }
    
    public enum Mode {
    	ADDRESS, BOOKING_PRICE, BOOKING_STARS, PRICE_AND_WIFI, OPENING_HOURS, PHONE, WEBSITE, FACEBOOK, TWITTER, FEATURES, DENOMINATION, OPERATOR, TAGS
    }

    Context mContext;
    ViewType viewType;
    Mode mMode; 

    ImageView ivIcon;
    TextView tvInfoA, tvInfoB;
    ImageView ivDot;

    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    private static final String FACEBOOK_DEEPLINK_URI = "fb://page/%s";
    private static final String FACEBOOK_WEB_URL = "https://www.facebook.com/%s";
    private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    private static final String TWITTER_DEEPLINK_URI = "twitter://user?screen_name=%s";
    private static final String TWITTER_WEB_URL = "https://twitter.com/%s";

    /**
     * Set by setDataA only in FACEBOOK and TWITTER modes; the open methods return early while it
     * is null or empty.
     */
    String snsId;

    /**
     * Constructor.
     * 
     * @param context
     *            The {@link Context}.
     * @param viewType
     *            The {@link ViewType}.
     */
    public PoiInformationView(Context context, ViewType viewType) {
        super(context);
        mContext = context;
        this.viewType = viewType;
        init();
    }
    
    public PoiInformationView(Context context, ViewType viewType, Mode mode) {
        super(context);
        mContext = context;
        this.viewType = viewType;
        this.mMode = mode;
        init();
        // setIcon runs after init because it writes to the icon view that init binds.
        setIcon();
    }

    /**
     * Initialize the {@link View}.
     */
    private void init() {
    	// The shared layout contains every type's container; only the matching one is made visible
    	// below.
    	inflate(getContext(), R.layout.view_poi_information, this);

        // View Type A
        if (viewType == ViewType.VIEW_TYPE_A || viewType == ViewType.VIEW_TYPE_A_PREVIEW) {
            ivIcon = (ImageView) findViewById(R.id.iv_type_a_icon);
            tvInfoA = (TextView) findViewById(R.id.tv_type_a_text);
            if(viewType == ViewType.VIEW_TYPE_A_PREVIEW) {
                // The preview variant caps the single text at two lines; the plain A type has no
                // such cap here.
                tvInfoA.setMaxLines(2);
            }
            findViewById(R.id.rl_view_type_a).setVisibility(View.VISIBLE);
        }
        // View Type B
        else if (viewType == ViewType.VIEW_TYPE_B) {
            ivIcon = (ImageView) findViewById(R.id.iv_type_b_icon);
            ivDot = (ImageView) findViewById(R.id.iv_type_b_dot);
            tvInfoA = (TextView) findViewById(R.id.tv_type_b_first_text);
            tvInfoB = (TextView) findViewById(R.id.tv_type_b_second_text);
            findViewById(R.id.rl_view_type_b).setVisibility(View.VISIBLE);
        }
        // View Type C
        else if (viewType == ViewType.VIEW_TYPE_C) {
            tvInfoA = (TextView) findViewById(R.id.tv_type_c_name);
            tvInfoB = (TextView) findViewById(R.id.tv_type_c_state);
            findViewById(R.id.rl_view_type_c).setVisibility(View.VISIBLE);
        }
    }
    
    public void setIcon() {
    	switch (mMode) {
		case ADDRESS:
			ivIcon.setImageResource(R.drawable.ic_address);
			break;
		case BOOKING_PRICE:
			ivIcon.setImageResource(R.drawable.ic_rooms);
			break;
		case BOOKING_STARS:
			ivIcon.setImageResource(R.drawable.ic_hotelstars);
			break;
		case PRICE_AND_WIFI:
			ivIcon.setImageResource(R.drawable.ic_info);
			break;
		case OPENING_HOURS:
			ivIcon.setImageResource(R.drawable.ic_hours);
			break;
		case PHONE:
			// A phone row becomes clickable only when the device can place calls; otherwise it
			// just shows the number.
			if (DeviceHelper.isAbleToMakeCalls(getContext())) {
				setOnClickListener(this);
			}
			ivIcon.setImageResource(R.drawable.ic_phone);
			break;
		case WEBSITE:
			// Website, Facebook and Twitter rows are always clickable. TAGS falls through to
			// default, so it gets no icon and no click handling.
			setOnClickListener(this);
			ivIcon.setImageResource(R.drawable.ic_web);
			break;
		case FACEBOOK:
			setOnClickListener(this);
			ivIcon.setImageResource(R.drawable.ic_facebook);
			break;
		case TWITTER:
			setOnClickListener(this);
			ivIcon.setImageResource(R.drawable.ic_twitter);
			break;
		case FEATURES:
			ivIcon.setImageResource(R.drawable.ic_info);
			break;
        case OPERATOR:
            ivIcon.setImageResource(R.drawable.ic_poi_information_operator);
            break;
        case DENOMINATION:
            ivIcon.setImageResource(R.drawable.ic_poi_information_denomination);
            break;
		default:
			break;
		}
    }
    
    /**
     * Set Data via type A view
     */
    public void setDataA(String text) {
		// In Facebook mode the row shows a fixed label and keeps the passed text only as the id.
		// In Twitter mode the handle is both shown and kept. For website and phone rows the
		// displayed text is what onClick later reads back as the URL or number.
		if (mMode == Mode.FACEBOOK) {
			tvInfoA.setText(mContext.getString(R.string.poi_open_in_facebook));
			snsId = text;
		} else if (mMode == Mode.TWITTER) {
			tvInfoA.setText(text);
			snsId = text;
		} else {
			tvInfoA.setText(text);
		}
    }
    
    /**
     * Set data via typ B view
     * 
     * @param addressPart1 String
     * @param addressPart2 String
     */
    public void setDataB(String addressPart1, String addressPart2, boolean showDot) {
        // The first part is parsed as HTML, but the second is plain text. Views are only ever made
        // visible here, never hidden, so empty arguments leave earlier content in place.
        if (StringHelper.isNotEmpty(addressPart1)) {
            tvInfoA.setText(Html.fromHtml(addressPart1));
            tvInfoA.setVisibility(View.VISIBLE);
        }
        if (StringHelper.isNotEmpty(addressPart2)) {
            // The dot separator appears only when both parts are non-empty and showDot is true:
            // ("Main St 1", "", true) shows just the first line with no dot.
            if (StringHelper.isNotEmpty(addressPart1) && showDot) {
            	ivDot.setVisibility(View.VISIBLE);
			}
            tvInfoB.setText(addressPart2);
            tvInfoB.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set data via typ C view
     */
    public void setDataC(String mostPois, String state) {
        tvInfoA.setText(mostPois);
        tvInfoB.setText(state);
    }

    /**
     * Opens the Facebook url on user interaction. Prioritising the deeplink approach.
     * If the intent with deeplink url could not resolve intent destination,
     * tries to resolve a web browser activity to view https web url.
     */
    private void openFacebookById() {

        if(snsId == null || snsId.isEmpty()) {
            return;
        }

        final PackageManager packageManager = mContext.getPackageManager();
        // The id replaces the format placeholder. resolveActivity returns null when no installed
        // app handles the app scheme, which triggers the web fallback.
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(FACEBOOK_DEEPLINK_URI, snsId)));
        if(facebookIntent.resolveActivity(packageManager) == null) {
            // fallback to web
            facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(FACEBOOK_WEB_URL, snsId)));
            // If the web URL cannot be resolved either, the click does nothing. NEW_TASK is added
            // because the stored context is not necessarily an Activity.
            if(facebookIntent.resolveActivity(packageManager) != null) {
                facebookIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(facebookIntent);
            }
        } else {
            facebookIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(facebookIntent);
        }
    }

    /**
     * Opens the Twitter url on user interaction. Prioritising the deeplink approach.
     * If the intent with deeplink url could not resolve intent destination,
     * tries to resolve a web browser activity to view https web url.
     */
    private void openTwitterById() {

        if(snsId == null || snsId.isEmpty()) {
            return;
        }

        final PackageManager packageManager = mContext.getPackageManager();
        // Follows the same order as the Facebook method: the app deeplink first, then the web URL
        // only if no app resolves, and nothing if neither does.
        Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(TWITTER_DEEPLINK_URI, snsId)));
        if(twitterIntent.resolveActivity(packageManager) == null) {
            // fallback to web
            twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(TWITTER_WEB_URL, snsId)));
            if(twitterIntent.resolveActivity(packageManager) != null) {
                twitterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(twitterIntent);
            }
        } else {
            twitterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(twitterIntent);
        }
    }

    @Override
    public void onClick(View v) {
        if (mMode == Mode.WEBSITE) {
            final String text = tvInfoA.getText().toString();
            final String finalUrl = text.startsWith("http://") || text.startsWith("https://") ? text : "https://" + text;
            DeviceHelper.startImplicitIntent(getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)));
        } else if (mMode == Mode.PHONE) {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            DeviceHelper.startImplicitIntent(getContext(), new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tvInfoA.getText().toString())));
        } else if (mMode == Mode.FACEBOOK) {
        	openFacebookById();
        } else if (mMode == Mode.TWITTER){
            openTwitterById();
        }
    }

}
