package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's callback manager (the SDK's log-in needs Facebook's servers):
 * hands the results of the SDK's screens, which the host passes on, to the callbacks registered
 * for their request codes.
 */
public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	/** What a registered callback does with its screen's result. */
	interface ResultHandler {
		void onActivityResult(int resultCode, Intent data);
	}

	void registerCallback(int requestCode, ResultHandler handler);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				private final Map<Integer, ResultHandler> handlers = new HashMap<>();

				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					ResultHandler handler = handlers.get(requestCode);
					if (handler == null) {
						return false;
					}
					handler.onActivityResult(resultCode, data);
					return true;
				}

				@Override
				public void registerCallback(int requestCode, ResultHandler handler) {
					handlers.put(requestCode, handler);
				}
			};
		}
	}
}
