package org.obvavik.psml.md;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.obvavik.psml.html.HTMLElement;
import org.obvavik.psml.html.HTMLNode;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.model.PSMLNode;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

class MarkdownParserTest {

  private static final String MD = "# Title\n\nSome *em* and **bold** `x<y`\n\n- one\n- two\n\n```java\nint a;\n```\n";

  @Test
  void convertsToPSML() throws IOException {
    PSMLElement psml = new MarkdownParser().parse(new StringReader(MD));
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    for (PSMLNode node : psml.getNodes()) node.toXML(xml);
    assertEquals("<heading level=\"1\">Title</heading>"
        + "<para>Some <italic>em</italic> and <bold>bold</bold> <monospace>x&lt;y</monospace></para>"
        + "<list><item>one</item><item>two</item></list>"
        + "<preformat role=\"java\">int a;\n</preformat>", xml.toString());
  }

  @Test
  void convertsToHTML() throws IOException {
    HTMLElement html = new MarkdownParser().parseToHTML(new StringReader(MD));
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    for (HTMLNode node : html.getNodes()) node.toXML(xml);
    assertEquals("<h1>Title</h1>"
        + "<p>Some <em>em</em> and <strong>bold</strong> <code>x&lt;y</code></p>"
        + "<ul><li>one</li><li>two</li></ul>"
        + "<pre><code class=\"language-java\">int a;\n</code></pre>", xml.toString());
  }

}
