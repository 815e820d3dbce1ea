/*
 * Keeps one Bundle, the payload, as the fragment's input and carries it across recreation.
 * onCreate takes the saved state when there is one and otherwise builds the payload from the host
 * activity's launch Intent. onSaveInstanceState writes it back out.
 */
package com.elbedor.android.lib.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elbedor.android.lib.Logger;

public abstract class BasePayloadFragment extends ElbedorFragment {
    private Bundle payloadBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            Logger.d("BasePayloadFragment.onCreate", "restoring state");
            setPayload(savedInstanceState);
        }

        // Runs only on first creation, since a non-null saved state has just become the payload.
        if(getPayload() == null)
            setPayload(this.getActivity().getIntent());
    }

    public void setPayload(Intent intent) {
        payloadBundle = intent.getExtras();
        if(payloadBundle == null)
            payloadBundle = new Bundle();
        // The data URI and action go in under "_uri" and "action", so getUri and getAction still
        // work after a restore.
        payloadBundle.putParcelable("_uri", intent.getData());
        payloadBundle.putString("action", intent.getAction());
    }

    public Uri getUri() {
        return (Uri)payloadBundle.getParcelable("_uri");
    }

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
        Logger.v("BasePayloadFragment.onSaveInstanceState");
        outState.putAll(getPayload());
        super.onSaveInstanceState(outState);
    }


}
