/*
 * Orders ManagedKey records so that the most recently accessed comes first; for example, times 200
 * and 100 give -1, which places 200 ahead, and equal times give 0.
 */
package com.rsa.kmc.transport;

import java.util.Comparator;

/**
 * Comparator that sorts key records in descending order.
 */
public final class EntryOrderComparator implements Comparator {

	/**
	 * Singleton instance.
	 */
	public static final EntryOrderComparator INSTANCE = new EntryOrderComparator();

	/**
	 * Private constructor.
	 */
	private EntryOrderComparator() { }

    /*
     * (non-Javadoc)
     *
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(Object obj1, Object obj2) {
        // Any argument that is not a ManagedKey fails this cast with ClassCastException.
        ManagedKey rec1 = (ManagedKey) obj1;
        ManagedKey rec2 = (ManagedKey) obj2;

        // Comparing rather than subtracting keeps the result to -1, 0 or 1, with no overflow.
        int ret = 0;
        if (rec1.getLastAccessTime() > rec2.getLastAccessTime()) {
            ret = -1;
        } else if (rec1.getLastAccessTime() < rec2.getLastAccessTime()) {
            ret = 1;
        }

        return ret;
    }
}
