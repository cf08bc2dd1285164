/*
 * Reads values from a flat map keyed by dotted paths, sharing one mutable StringBuilder. Each read
 * appends a suffix, lets the serializer read at that path, then cuts the builder back to its old
 * length.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MapPathReader
{
  private MapPathReader() {}
  
  public static Object readValue(Serializer serializer, Map map, StringBuilder path, String suffix)
    throws KMException
  {
    int pathLength = path.length();
    path.append(suffix);
    Object value = serializer.readFrom(map, path);
    
    // Restoring the length lets callers and sibling reads reuse the same base path.
    path.setLength(pathLength);
    
    return value;
  }
  
  /**
   * Reads a count at suffix plus ".length", then that many elements at ".0", ".1" and so on. For
   * example, suffix ".keys" with length 2 reads "p.keys.length", "p.keys.0" and "p.keys.1".
   */
  public static List readList(Serializer serializer, StringBuilder path, Map map, String suffix)
    throws KMException
  {
    int pathLength = path.length();
    path.append(suffix);
    
    Integer length = readLength(path, map);
    ArrayList list = new ArrayList();
    for (int j = 0; j < length.intValue(); j++) {
      list.add(readValue(serializer, map, path, "." + Integer.toString(j)));
    }
    path.setLength(pathLength);
    
    return list;
  }
  
  private static Integer readLength(StringBuilder path, Map map)
    throws KMException
  {
    return (Integer)readValue(IntegerSerializer.INSTANCE, map, path, ".length");
  }
}
