package com.rsa.kmc.internal;

public final class ArrayUtils {

    private ArrayUtils() {
        super();
    }

	public static int hash(Object[] obj) {
		if (obj == null) {
			return 0;
		} else {
			int hash = 7;
			for (int i = 0; i < obj.length; i++) {
				hash *= 13;
				if (obj[i] == null) {
					continue;
				} else {
					hash += obj[i].hashCode();
				}
			}
			return hash;
		}
	}

	public static int hash(byte[] bytes) {
		if (bytes == null) {
			return 0;
		} else {
			int hash = 1;
			for (int i = 0; i < bytes.length; i++) {
				hash *= 17;
				hash += bytes[i];
			}
			return hash;
		}
	}

	public static boolean hasNull(Object[] obj) {
		if (obj == null) {
			return true;
		}
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] == null) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean regionMatches(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		if (a == null || b == null) {
			if (a == null && b == null) {
				return true;
			} else {
				return false;
			}
		}
		if (a.length < aOffset + length) {
			return false;
		}
		if (b.length < bOffset + length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (a[aOffset + i] != b[bOffset + i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Search the array (bytes) for the first occurrence of the token byte starting at fromIndex,
	 * and return the index of the byte, or a -1 if not found.
	 * @param bytes array to search
	 * @param fromIndex the offset where the search should begin
	 * @param somevar not used
	 * @param token the value to search for
	 */
	public static int indexOf(byte [] bytes, int fromIndex, final int somevar, byte token) {
		for (int i = fromIndex; i < bytes.length; i++) {
			if (bytes[i] == token) {
				return i;
			}
		}
		return -1;
	}
	
	public static String join(Object[] objects) {
		StringBuffer result = new StringBuffer();
		if (objects != null && 0 < objects.length) {
			for (int i = 0; i < objects.length - 1; i++) {
				result.append(objects[i].toString() + ", ");
			}
			result.append(objects[objects.length - 1]);	
		}
		return result.toString();
	}

}
