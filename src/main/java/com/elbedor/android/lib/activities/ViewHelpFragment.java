/*
 * Loads a bundled HTML help page into a WebView, taking the file name from the host activity's
 * intent and the folder from the device's help language.
 */
package com.elbedor.android.lib.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elbedor.android.lib.R;
import com.elbedor.android.util.renderer.DeviceHelper;

public class ViewHelpFragment extends ElbedorFragment {

	public static final String EXTRA_HELPFILE = "helpfile";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.viewhelp_fragment, container, false);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String helpFile = getActivity().getIntent().getStringExtra(EXTRA_HELPFILE);
	    WebView webView = (WebView) getActivity().findViewById(R.id.help);
	    String lang = DeviceHelper.getInstance().getHelpAndCopyrightLanguage().getLang();
	    // For example, language en and file a.html load lib/help/en/a.html from the app assets; a
	    // missing extra is concatenated as the text null.
	    webView.loadUrl("file:///android_asset/lib/help/" + lang + "/" + helpFile);
	}
	
}
