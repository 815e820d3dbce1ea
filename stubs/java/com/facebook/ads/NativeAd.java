package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * Stand-in for Facebook Audience Network's native ad (the SDK needs Facebook's ad servers): a
 * load never fills, so the listener hears NO_FILL on the main thread; no ad is shown.
 */
public class NativeAd implements Ad {

	public NativeAd(Context context, String placementId) {
	}

	public LoadConfigBuilder buildLoadAdConfig() {
		return new LoadConfigBuilder();
	}

	public void loadAd(LoadConfig config) {
		if (config.listener != null) {
			new Handler(Looper.getMainLooper()).post(() -> config.listener.onError(this, AdError.NO_FILL));
		}
	}

	/**
	 * Always null here; the SDK gives the texts of a loaded ad.
	 */
	public String getAdHeadline() {
		return null;
	}

	public String getAdCallToAction() {
		return null;
	}

	public String getAdBodyText() {
		return null;
	}

	public void registerViewForInteraction(View view, MediaView mediaView, ImageView iconView, List<View> clickableViews) {
	}

	public void unregisterView() {
	}

	public void destroy() {
	}

	public static class LoadConfig {
		private final AdListener listener;

		private LoadConfig(AdListener listener) {
			this.listener = listener;
		}
	}

	public static class LoadConfigBuilder {
		private AdListener listener;

		public LoadConfigBuilder withAdListener(AdListener listener) {
			this.listener = listener;
			return this;
		}

		public LoadConfig build() {
			return new LoadConfig(listener);
		}
	}
}
