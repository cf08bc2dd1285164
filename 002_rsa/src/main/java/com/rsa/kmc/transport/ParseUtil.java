package com.rsa.kmc.transport;

import java.io.StringReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Package helpers for parsing XML and validating strings.
 */
public class ParseUtil
{
  static Document parseDocument(String xml)
  {
    // The string is parsed as characters, so no byte encoding is involved.
    InputSource source = new InputSource(new StringReader(xml));
    
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try
    {
      // Keep external entities and external DTDs from being resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      return builder.parse(source);
    }
    catch (ParserConfigurationException e)
    {
      // Every parser failure comes out unchecked as WrapperException.
      throw new WrapperException(e);
    }
    catch (SAXException e)
    {
      throw new WrapperException(e);
    }
    catch (IOException e)
    {
      throw new WrapperException(e);
    }
  }
  
  /**
   * Matches the exact constant name, case-sensitively. enumClass must be an enum type, or
   * getEnumConstants returns null.
   */
  static boolean isEnumConstant(String name, Class enumClass)
  {
    for (Enum constant : (Enum[])enumClass.getEnumConstants()) {
      if (constant.name().equals(name)) {
        return true;
      }
    }
    return false;
  }
  
  static int parsePositiveInt(String text)
  {
    try
    {
      int value = Integer.parseInt(text);
      // Zero passes here, and only negative values are rejected.
      if (value < 0) {
        throw new ProcessingException("Not a positive number");
      }
      return value;
    }
    catch (NumberFormatException e)
    {
      // Empty, non-numeric or out-of-int-range text is rethrown as ProcessingException.
      throw new ProcessingException(e);
    }
  }
  
  static boolean isNotBlank(String text)
  {
    // A string of only whitespace counts as blank.
    return (text != null) && (!text.trim().equals(""));
  }
}
