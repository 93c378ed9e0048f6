package com.obvavik.base.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility functions for XML.
 */
public final class XMLHelpers {

  /**
   * Only static methods.
   */
  private XMLHelpers() {
  }

  /**
   * Indicates whether the text parses as an XML document.
   *
   * <p>Document type declarations are refused, so no external entity is ever loaded.
   *
   * @param xml the text to parse
   *
   * @return <code>true</code> if it is well-formed XML; <code>false</code> otherwise.
   */
  public static boolean isWellFormed(String xml) {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      // With this feature any DOCTYPE makes the parse fail, so such text is reported as not
      // well-formed.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // The handler ignores all content; only whether parsing throws matters.
      factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler());
      return true;
    } catch (SAXException | IOException ex) {
      return false;
    } catch (ParserConfigurationException ex) {
      // A parser that refuses these features is a setup problem, not a property of the text, so it
      // is not reported as false.
      throw new IllegalStateException(ex);
    }
  }

}
