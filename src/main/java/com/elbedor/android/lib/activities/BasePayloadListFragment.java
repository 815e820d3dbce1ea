/*
 * Holds a list fragment's input as one payload Bundle: the launch Intent's extras plus its data
 * URI and action, saved with instance state. onCreate only restores saved state, so on first
 * creation the payload stays null until a caller passes an Intent or Bundle to setPayload.
 */
package com.elbedor.android.lib.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elbedor.android.lib.Logger;

public abstract class BasePayloadListFragment extends ElbedorListFragment {
    private Bundle payloadBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            Logger.d("BasePayloadListFragment.onCreate", "restoring state");
            setPayload(savedInstanceState);
        }

    }

    public void setPayload(Intent intent) {
        payloadBundle = intent.getExtras();
        if(payloadBundle == null)
            payloadBundle = new Bundle();
        payloadBundle.putParcelable("_uri", intent.getData());
        payloadBundle.putString("action", intent.getAction());
    }

    public Uri getUri() {
        return (Uri)payloadBundle.getParcelable("_uri");
    }

    /**
     * The Bundle is kept as given, so getUri and getAction find values only if it holds the "_uri"
     * and "action" keys.
     */
    public void setPayload(Bundle bundle) {
        payloadBundle = bundle;
    }


    public Bundle getPayload() {
        return payloadBundle;
    }

    public String getAction() {
        return payloadBundle.getString("action");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.v("BasePayloadListFragment.onSaveInstanceState");
        outState.putAll(getPayload());
        super.onSaveInstanceState(outState);
    }


}
