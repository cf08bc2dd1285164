package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads values from a flat map keyed by dotted paths that are built up in one shared
 * StringBuilder.
 */
public final class MapPathReader
{
  private MapPathReader() {}
  
  public static Object readValue(Serializer paramSerializer, Map paramMap, StringBuilder paramStringBuilder, String paramString)
    throws KMException
  {
    // Remember the path length so the added suffix can be cut off again, because callers keep
    // reusing the same builder.
    int i = paramStringBuilder.length();
    paramStringBuilder.append(paramString);
    Object localObject = paramSerializer.readFrom(paramMap, paramStringBuilder);
    
    // Put the path back to what the caller passed in.
    paramStringBuilder.setLength(i);
    
    return localObject;
  }
  
  public static List readList(Serializer paramSerializer, StringBuilder paramStringBuilder, Map paramMap, String paramString)
    throws KMException
  {
    int i = paramStringBuilder.length();
    paramStringBuilder.append(paramString);
    
    // The count is stored under the list path plus ".length".
    Integer localInteger = readLength(paramStringBuilder, paramMap);
    ArrayList localArrayList = new ArrayList();
    // Elements sit under index suffixes, so a list at "x" with length 2 is read from "x.0" and
    // "x.1".
    for (int j = 0; j < localInteger.intValue(); j++) {
      localArrayList.add(readValue(paramSerializer, paramMap, paramStringBuilder, "." + Integer.toString(j)));
    }
    paramStringBuilder.setLength(i);
    
    return localArrayList;
  }
  
  private static Integer readLength(StringBuilder paramStringBuilder, Map paramMap)
    throws KMException
  {
    return (Integer)readValue(IntegerSerializer.INSTANCE, paramMap, paramStringBuilder, ".length");
  }
}
