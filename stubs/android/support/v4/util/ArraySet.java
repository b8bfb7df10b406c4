package android.support.v4.util;

import java.util.HashSet;

/**
 * Stands in for the support library's ArraySet: a plain Set of distinct elements.
 */
public final class ArraySet<E> extends HashSet<E> {
}
