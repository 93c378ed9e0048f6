package com.obvavik.layout.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.ServletContext;
import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Class representing the content of the file /WEB-INF/config/analytics.xml
 *
 */
public final class LayoutAnalytics implements XMLWritable {

  // The value to return when there is no content
  private static final LayoutAnalytics NONE = new LayoutAnalytics("");

  // The singleton content of the analytics.xml file
  private static @Nullable LayoutAnalytics cache = null;

  // The original XML as text
  private final String source;

  // Construct an object with the source file as a string, used by load
  private LayoutAnalytics(@Nullable String source) {
    // Null is stored as "", which hasContent() treats as no content.
    this.source = source != null ? source : "";
  }

  // Construct an object with the contextual information of the error, used by load
  private LayoutAnalytics(Exception ex) {
    // Runs of hyphens are collapsed because "--" is not allowed inside an XML comment; a null
    // message falls back to the exception class name.
    String message = ex.getMessage() != null ? ex.getMessage().replaceAll("--+", "-") : ex.getClass().getSimpleName();
    this.source = "<analytics><!-- " + message + " --></analytics>";
  }

  /**
   * @return {@code true} if there is content; {@code false} otherwise.
   */
  public boolean hasContent() {
    return !this.source.isEmpty();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    // The source is written as raw XML, so it must be well-formed; load() validates it first.
    xml.writeXML(this.source);
  }

  /**
   * Get the layout analytics object.
   *
   * @param context the servlet context
   * @param reload  whether reloading the object is necessary
   *
   * @return The layout analytics object or the value NONE
   */
  public static LayoutAnalytics get(ServletContext context, boolean reload) {
    // The check and assignment are not synchronised; concurrent first calls may each load, but
    // load() itself is synchronized.
    if (LayoutAnalytics.cache == null || reload) {
      LayoutAnalytics.cache = load(context);
    }
    return LayoutAnalytics.cache;
  }

  /**
   * Load the analytics.xml file and build the object.
   * Note that if the file is missing, the value NONE is returned; if the file cannot be read or is
   * invalid, the object contains the error as a comment.
   *
   * @return The layout analytics object or the value NONE
   */
  public static synchronized LayoutAnalytics load(ServletContext context) {
    LayoutAnalytics la = LayoutAnalytics.NONE;
    String contextPath = context.getRealPath("/");
    File f = new File(contextPath, "WEB-INF/config/analytics.xml");
    if (f.exists()) {
      try {
        // The text is read before validation and kept only if validation passes.
        String analytics = Files.readString(Paths.get(f.getPath()), StandardCharsets.UTF_8);
        Schema schema = loadBuiltinSchema();
        Validator validator = schema.newValidator();
        try (InputStream is = new FileInputStream(f)) {
          validator.validate(new StreamSource(is));
        }
        la = new LayoutAnalytics(analytics);
      } catch (Exception ex) {
        la = new LayoutAnalytics(ex);
      }
    }
    return la;
  }

  private static Schema loadBuiltinSchema() throws IOException, SAXException {
    String path = "/com/obvavik/layout/library/analytics.xsd";
    // The schema is a classpath resource; if it is missing, in is null and the failure ends up in
    // load()'s catch.
    try (InputStream in = LayoutAnalytics.class.getResourceAsStream(path)) {
      SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      // block access to external DTDs and schemas
      factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      Source source = new StreamSource(in);
      return factory.newSchema(source);
    }
  }

}
