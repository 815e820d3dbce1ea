package com.elbedor.android.lib.common.helpers.json;

import com.elbedor.android.lib.Logger;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;

/**
 * Adapts nothing: it logs a warning for each of the app's own classes that Gson is asked about and
 * that lacks a no-argument constructor. Gson builds such objects without running any constructor,
 * so field initializers and constructor defaults are silently skipped.
 */
public class NoDefaultConstructorWarningTypeAdapterFactory implements TypeAdapterFactory {

	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		// Only the raw class is checked, so a field of type List<Foo> is looked at as List, a
		// java. class, and never warns here.
		Class<? super T> rawType = type.getRawType();
		if (isPlainOwnClass(rawType) && !hasNoArgConstructor(rawType)) {
			Logger.w("NoDefaultConstructorWarningTypeAdapterFactory.create",
					rawType.getName() + " has no no-arg constructor; Gson will create it without running a constructor");
		}
		// Gson goes on to the next factory.
		return null;
	}

	/** Concrete, non-enum classes outside the platform and Java libraries. */
	private static boolean isPlainOwnClass(Class<?> c) {
		// No warning for types whose objects Gson does not make through a class constructor.
		if (c.isPrimitive() || c.isArray() || c.isInterface() || c.isEnum() || Modifier.isAbstract(c.getModifiers())) {
			return false;
		}
		String name = c.getName();
		return !(name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")
				|| name.startsWith("kotlin.") || name.startsWith("com.google.gson."));
	}

	/**
	 * Any declared no-argument constructor counts, private ones too. getDeclaredConstructor does
	 * not look at superclasses.
	 */
	private static boolean hasNoArgConstructor(Class<?> c) {
		try {
			c.getDeclaredConstructor();
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
}
