package com.alvinor.wassouf.aghanisouriamp3;

/**
 * Small helpers for objects that may be null.
 */
public class ObjectUtils {
	/**
	 * @return True when both are null or a.equals(b).
	 */
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
