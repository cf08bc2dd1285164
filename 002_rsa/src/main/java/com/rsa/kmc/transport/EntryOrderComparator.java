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
        KeyRecord rec1 = (KeyRecord) obj1;
        KeyRecord rec2 = (KeyRecord) obj2;

        int ret = 0;
        if (rec1.getOrder() > rec2.getOrder()) {
            ret = -1;
        } else if (rec1.getOrder() < rec2.getOrder()) {
            ret = 1;
        }

        return ret;
    }
}
