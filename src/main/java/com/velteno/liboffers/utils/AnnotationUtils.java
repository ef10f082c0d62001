package com.velteno.liboffers.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class AnnotationUtils {

	private AnnotationUtils() {}

	/**
	 * Sets to null each static field of the given class that holds the object, such as the
	 * instance_ of a singleton's generated subclass, so that the next getInstance_ makes a new one.
	 */
	public static void releaseStaticPropertiesForAnnotatedObject(Object object, Class<?> annotatedClass) {
		for (Field field : annotatedClass.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.getType().isPrimitive()) {
				continue;
			}
			try {
				field.setAccessible(true);
				if (field.get(null) == object) {
					field.set(null, null);
				}
			} catch (IllegalAccessException e) {
				OffersLog.e("Offers", "Unable to release " + field + ": " + e);
			}
		}
	}
}
