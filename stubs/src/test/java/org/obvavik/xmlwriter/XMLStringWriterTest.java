package org.obvavik.xmlwriter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XMLStringWriterTest {

  @Test
  void escapesAndNests() {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("a", true);
    xml.attribute("q", "x\"<&>");
    xml.attribute("n", 42);
    xml.attribute("none", null);
    xml.element("b", "1 < 2 & \"3\"");
    xml.openElement("empty");
    xml.closeElement();
    xml.writeXML("<raw>&amp;</raw>");
    xml.closeElement();
    assertEquals("<a q=\"x&quot;&lt;&amp;&gt;\" n=\"42\" none=\"\"><b>1 &lt; 2 &amp; \"3\"</b><empty/><raw>&amp;</raw></a>", xml.toString());
  }

}
