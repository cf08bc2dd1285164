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
  static Document parseDocument(String paramString)
  {
    // The string is parsed as characters, so no byte encoding is involved.
    InputSource localInputSource = new InputSource(new StringReader(paramString));
    
    DocumentBuilderFactory localDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
    try
    {
      // Keep external entities and external DTDs from being resolved
      localDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      localDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      localDocumentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder localDocumentBuilder = localDocumentBuilderFactory.newDocumentBuilder();
      return localDocumentBuilder.parse(localInputSource);
    }
    catch (ParserConfigurationException localParserConfigurationException)
    {
      // Every parser failure comes out unchecked as WrapperException.
      throw new WrapperException(localParserConfigurationException);
    }
    catch (SAXException localSAXException)
    {
      throw new WrapperException(localSAXException);
    }
    catch (IOException localIOException)
    {
      throw new WrapperException(localIOException);
    }
  }
  
  /**
   * Matches the exact constant name, case-sensitively. paramClass must be an enum type, or
   * getEnumConstants returns null.
   */
  static boolean isEnumConstant(String paramString, Class paramClass)
  {
    for (Enum localEnum : (Enum[])paramClass.getEnumConstants()) {
      if (localEnum.name().equals(paramString)) {
        return true;
      }
    }
    return false;
  }
  
  static int parsePositiveInt(String paramString)
  {
    try
    {
      int i = Integer.parseInt(paramString);
      // Zero passes here, and only negative values are rejected.
      if (i < 0) {
        throw new ProcessingException("Not a positive number");
      }
      return i;
    }
    catch (NumberFormatException localNumberFormatException)
    {
      // Empty, non-numeric or out-of-int-range text is rethrown as ProcessingException.
      throw new ProcessingException(localNumberFormatException);
    }
  }
  
  static boolean isNotBlank(String paramString)
  {
    // A string of only whitespace counts as blank.
    return (paramString != null) && (!paramString.trim().equals(""));
  }
}
