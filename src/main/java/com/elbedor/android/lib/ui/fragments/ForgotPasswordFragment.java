/*
 * Sends a password-reset request for the typed email address through the hub client and reacts to
 * the result. The click handler reads the field only when Send is pressed, so the text at that
 * moment is what gets sent. On success a toast is shown and the user returns to the map screen; on
 * failure only a toast is shown. Both callbacks look up the host activity again, because the
 * response can arrive after the fragment has been detached or while the activity is finishing.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.PasswordForgotRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

public class ForgotPasswordFragment extends ElbedorFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        final EditText etEmail = (EditText) view.findViewById(R.id.etEmail);

        Button btnSend = (Button) view.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String mail = etEmail.getText().toString();
                final FragmentActivity activity = getActivity();
                // If the fragment is no longer attached when the button is pressed, no request is
                // sent at all.
                if(activity != null) {
                    ElbedorHub.getInstance(activity).query(new PasswordForgotRequest(mail, new Response.Listener<EmptyHubResponse>() {
                        @Override
                        public void onResponse(EmptyHubResponse response) {
                            // Looked up again instead of reusing the outer variable, because the
                            // request completes asynchronously and the fragment may have been
                            // detached in between.
                            final Activity activity = getActivity();
                            if(activity != null && !activity.isFinishing()) {
                                Toast.makeText(activity, R.string.forgot_password_success, Toast.LENGTH_LONG).show();
                                Intent intent = MapActivity.getDefaultIntent(activity);
                                // With CLEAR_TOP, if a map activity is already in the back stack,
                                // the activities above it (this screen included) are finished and
                                // that instance is brought forward, so no second copy is stacked.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            final Activity activity = getActivity();
                            if(activity != null && !activity.isFinishing()) {
                                // On error the user stays on this screen and can edit the address
                                // and press Send again.
                                Toast.makeText(activity, R.string.forgot_password_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    }));
                }
            }
        });
        return view;
    }
}
