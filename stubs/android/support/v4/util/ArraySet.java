// A small stand-in for the support library class, written for this project.
package android.support.v4.util;

import java.util.HashSet;

/** A set of distinct values (the support library's compact set; a hash set does the same job). */
public class ArraySet<E> extends HashSet<E> {

    private static final long serialVersionUID = 1L;
}
