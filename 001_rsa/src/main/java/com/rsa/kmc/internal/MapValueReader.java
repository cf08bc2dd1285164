package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utility methods related to reading values from maps or lists.
 *
 */
public final class MapValueReader {

    /**
     * Reads the next value from the map.
     * The buffer is left unmodified.
     * @param decoder the codec to use to decode the value
     * @param map the map from which to read
     * @param buff a buffer used for keys
     * @param attrName the name of the attribute
     * @return Object The value retrieved from the map.
     */
    public static Object readValue(SerializerBase decoder, Map map,
            StringBuffer buff, String attrName) throws KMException {
        // The attribute name is appended to buff and then cut off again, so buff returns to its
        // prefix and nested reads can share one buffer.
        int lastLen = buff.length();
        buff.append(attrName);
        Object ret = decoder.readFrom(map, buff);
        buff.setLength(lastLen);
        return ret;
    }

    /**
     * Reads the next list of values from the map.
     * The buffer is left unmodified.
     * @param decoder the codec to use to decode the value
     * @param buff a buffer used for keys
     * @param map the map from which to read
     * @param attrName the name of the attribute
     * @return Object The value retrieved from the map.
     */
    public static List readList(SerializerBase decoder, StringBuffer buff,
            Map map, String attrName) throws KMException {
        int lastLen = buff.length();
        buff.append(attrName);
        
        // For example, a list "items" is stored as "items.length" = 2, "items.0" and "items.1"
        // under the current prefix.
        Integer len = readLength(buff, map);

        List ret = new ArrayList();
        for(int i=0; i<len.intValue(); i++) {
            Object obj = readValue(decoder, map, buff, 
                    new StringBuffer().append(".").append(Integer.toString(i)).toString());
            ret.add(obj);
        }

        // Restores the caller's prefix.
        buff.setLength(lastLen);
        return ret;
    }
    
    /**
     * Reads the length field, .length, for the current list of objects.
     * @param buff the buffer, which has been set to the name of the list
     * @return Integer the length of the list
     * @throws KMException An error occurred reading the length.
     */
    private static Integer readLength(StringBuffer buff, Map map)
    throws KMException {
        return (Integer) readValue(IntegerEntryCodec.INSTANCE, map, buff, ".length");
    }

    /**
     * Private constructor to prevent instantiation
     */
    private MapValueReader()
    {
        // empty
    }
}
