/*
 * Shows four tappable settings rows, each a SettingsItemView that uses this fragment as its click
 * listener. onClick matches the clicked view against the stored row fields and launches an
 * implicit intent through DeviceHelper. The facebook and twitter rows open web pages, the
 * newsletter row composes an email, and the support row builds a support intent whose subject
 * names the unlocked product tier.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.SettingsItemView;

public class SettingsCommunityFragment extends ElbedorFragment implements View.OnClickListener {
    /**
     * Kept as fields so onClick can match the clicked view by reference; new instances are created
     * on each onCreateView.
     */
    SettingsItemView facebook, twitter, newsletter, support;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.v("SettingsCommunityFragment.onCreateView()", "");

        final FragmentActivity activity = getActivity();
        // Inflated with a null parent, so the root's layout attributes are not applied against a
        // container.
        final View view = LayoutInflater.from(activity).inflate(R.layout.fragment_settings_community, null);

        facebook = new SettingsItemView(activity, this, R.drawable.socialfacebookicon, R.string.likeonfacebook);
        twitter = new SettingsItemView(activity, this, R.drawable.socialtwittericon, R.string.followontwitter);
        newsletter = new SettingsItemView(activity, this, R.drawable.socialnewslettericon, R.string.subscribe_to_newsletter);
        support = new SettingsItemView(activity, this, R.drawable.socialemailicon, R.string.contact_elbedor_support);

        // The order of the addView calls is the order in which the rows appear.
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.settings_ll_items);
        ll.addView(facebook);
        ll.addView(twitter);
        ll.addView(newsletter);
        ll.addView(support);

        return view;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void onNewsletterClicked() {
        final Intent i = new Intent(Intent.ACTION_SEND);
        // The rfc822 type limits matching apps to those that handle email messages.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"newsletter@mail.example" });
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.subscribe));
        i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.please_subscribe_newsletter));
        DeviceHelper.startImplicitIntent(getActivity(), i);
    }

    private void onSupportClicked() {
        final FragmentActivity activity = getActivity();
        String versionPurchase = "";
        // PREMIUM is checked first, so when both tiers are unlocked only PREMIUM is named; with
        // neither, the subject is just "Android Support".
        if (ElbedorProduct.PREMIUM.isUnlocked()) {
            versionPurchase += " - " + getResources().getString(ElbedorProduct.PREMIUM.getNameResId());
        } else if (ElbedorProduct.PRO.isUnlocked()) {
            versionPurchase += " - " + getResources().getString(ElbedorProduct.PRO.getNameResId());
        }
        // With PRO unlocked, for example, the subject becomes "Android Support - " followed by
        // PRO's localized name.
        final String subject = "Android Support" + versionPurchase;
        final Intent i = DeviceHelper.getSupportIntent(activity, subject, null, null);
        DeviceHelper.startImplicitIntent(activity, i);
    }

    @Override
    public void onClick(View arg0) {
        final FragmentActivity activity = getActivity();
        // Returning while detached also keeps the helpers from calling getResources without a
        // host.
        if (activity == null) {
            return;
        }
        // Compared by identity, so a click from any view other than the four rows is ignored.
        if (facebook == arg0) {
            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplemapsapp"));
            DeviceHelper.startImplicitIntent(activity, i);
        } else if (twitter == arg0) {
            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.twitter.com/examplemapsapp"));
            DeviceHelper.startImplicitIntent(activity, i);
        } else if (newsletter == arg0) {
            onNewsletterClicked();
        } else if (support == arg0) {
            onSupportClicked();
        }
    }
}
