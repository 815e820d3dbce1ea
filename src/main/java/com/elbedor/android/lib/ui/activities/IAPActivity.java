package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorIAPListener;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.IAPPageFragment;
import com.google.android.material.tabs.TabLayout;

/**
 * The purchase screen: a tab for each product with its page (IAPPageFragment), opened at the
 * product asked for. The store's handler tells it when a purchase could not be started.
 */
public class IAPActivity extends ElbedorActivity implements ElbedorIAPListener {

    private static final String EXTRA_PRODUCT = "EXTRA_IAP_PRODUCT";
    private static final String EXTRA_TRIGGER = "EXTRA_IAP_TRIGGER";
    private static final String EXTRA_CAMPAIGN = "EXTRA_IAP_CAMPAIGN";

    public static Intent getIntentForProduct(Context context, ElbedorProduct product, String trigger, String campaign) {
        return new Intent(context, IAPActivity.class).putExtra(EXTRA_PRODUCT, product).putExtra(EXTRA_TRIGGER, trigger)
                .putExtra(EXTRA_CAMPAIGN, campaign);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iap);
        final String trigger = getIntent().getStringExtra(EXTRA_TRIGGER);
        final String campaign = getIntent().getStringExtra(EXTRA_CAMPAIGN);
        ElbedorProduct product = (ElbedorProduct) getIntent().getSerializableExtra(EXTRA_PRODUCT);

        ViewPager pager = findViewById(R.id.vpIAP);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return IAPPageFragment.newInstance(ElbedorProduct.values()[position], trigger, campaign, null);
            }

            @Override
            public int getCount() {
                return ElbedorProduct.values().length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(ElbedorProduct.values()[position].getNameResId());
            }
        });
        ((TabLayout) findViewById(R.id.tlIAPTabs)).setupWithViewPager(pager);
        if (product != null) {
            pager.setCurrentItem(product.ordinal());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ElbedorIAPHandler.setListener(this);
    }

    @Override
    protected void onPause() {
        ElbedorIAPHandler.setListener(null);
        super.onPause();
    }

    @Override
    public void onInitializationFinished(boolean success) {
    }

    @Override
    public void onInventoryQueryFinished(boolean success) {
    }

    @Override
    public void onPurchaseRestored(ElbedorProduct product) {
    }

    @Override
    public void onPurchaseCompleted(boolean success, ElbedorProduct product, String productId, String trigger) {
    }

    @Override
    public void onPurchaseCouldNotBeStarted(final int messageResId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(IAPActivity.this, messageResId, Toast.LENGTH_LONG).show();
            }
        });
    }
}
