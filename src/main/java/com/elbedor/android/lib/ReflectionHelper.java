/*
 * Looks up values by name through reflection: a no-argument String getter on any object, or a
 * drawable id from R.drawable.
 */
package com.elbedor.android.lib;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionHelper {
	
	public static String getString(Object fromObject, String methodName) {
		try {
			Method method = fromObject.getClass().getMethod(methodName, (Class[]) null);
			return (String) method.invoke(fromObject, (Object[]) null);
		} catch (Exception e) {
			Logger.e("ReflectionHelper", e);
			return "";
		}
	}

	public static int getDrawable(String name) {
		int drawable = 0;
		try {
			// Reflection:
			Class<R.drawable> res = R.drawable.class;
			Field field = res.getField(name);
			drawable = field.getInt(null);
		}
		catch (Exception e) {
		}
		// 0 marks failure because no resource id is 0; a missing field or any reflection error
		// leaves it, and emptycat is used instead.
		if (drawable == 0) {
			Logger.w("ReflectionHelper.getDrawable", "failed to load icon for: " + name);
			drawable = R.drawable.emptycat;
		}
		return drawable;
	}
	
}
