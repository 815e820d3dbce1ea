package com.elbedor.android.lib.common.helpers;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;

import java.lang.reflect.Method;

public class ReflectionHelper {

	/**
	 * returns the result of calling methodName on a given object
	 * 
	 * @param fromObject
	 * @param methodName
	 * 
	 * @return the string returned from the method call
	 */
	public static String getString(Object fromObject, String methodName) {
		// On any failure (no such method, non-String result, exception inside the method) the
		// exception is reported and "" is returned; a method returning null yields null.
		String result = "";
		
		try {
			Method method = fromObject.getClass().getMethod(methodName);
			result = (String) method.invoke(fromObject);
		} catch (Exception e) {
			// Reported as non-fatal, since the failure is swallowed here.
			GoogleAnalyticsTracking.exception(e, false);
			Logger.e("ReflectionHelper", e);
		}

		return result;
	}
}
