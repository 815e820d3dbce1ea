/*
 * Shows a bundled HTML help page in a WebView. onCreateView inflates the layout and pads it below
 * the top system inset. onActivityCreated runs after that, reads the file name from the host
 * activity's intent, and loads the file from the assets folder for the device's help language.
 */
package com.elbedor.android.lib.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.manuelpeinado.fadingactionbar.Utils;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;

/**
 * Fragment that displays a html file in a {@link android.webkit.WebView}
 */
public class ViewHelpFragment extends UlmFragment {

	/**
	 * Intent extra key holding the help file name, relative to the language folder.
	 */
	public static final String EXTRA_HELPFILE = "helpfile";
	private WebView webView;

	public ViewHelpFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.viewhelp_fragment, container, false);

		webView = (WebView) root.findViewById(R.id.help);

		Utils.dpToPx(16, getActivity());
		root.setPadding(0, getTintManager().getConfig().getPixelInsetTop(true), 0, 0);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// webView is already set here because onCreateView runs before this callback.
		super.onActivityCreated(savedInstanceState);

		// get file name from intent
		String helpFile = getActivity().getIntent().getStringExtra(EXTRA_HELPFILE);

		// get language tag from device
		String lang = DeviceHelper.getHelpAndCopyrightLanguage().getLang();

		// load html file into webview
		webView.loadUrl("file:///android_asset/lib/help/" + lang + "/" + helpFile);
	}
}
