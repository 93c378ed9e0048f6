package com.obvavik.base.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * The same printer calls give matching XML and JSON.
 */
public class OutputPrinterTest {

  /**
   * Prints a webhook-like structure: fields, nested object, a collection, a JSON-only collection,
   * an XML element field and a field after a child.
   */
  private static void print(OutputPrinter out) {
    out.startObject("webevents");
    out.field("count", 2);
    out.field("queued", true);
    out.field("missing", (String) null);
    out.startObject("webhook");
    out.field("name", "a \"b\" & <c>");
    out.endObject();
    out.startCollection("event");
    out.startObject("group");
    out.field("id", 7L);
    out.endObject();
    out.endCollection();
    out.startCollection("webevents", OutputPrinter.CollectionOption.JSON_ONLY);
    out.startObject("webevent");
    out.field("id", "1.2");
    out.endObject();
    out.startObject("webevent");
    out.field("id", "1.3");
    out.endObject();
    out.endCollection();
    out.field("response", "x < y", OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("html", "<p>x</p>", OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("late", "z");
    out.endObject();
    out.flush();
  }

  @Test
  public void sameCallsGiveMatchingXMLAndJSON() {
    XMLOutputPrinter xml = new XMLOutputPrinter();
    print(xml);
    assertEquals("<webevents count=\"2\" queued=\"true\">"
        + "<webhook name=\"a &quot;b&quot; &amp; &lt;c&gt;\"/>"
        + "<event><group id=\"7\"/></event>"
        + "<webevent id=\"1.2\"/><webevent id=\"1.3\"/>"
        + "<response>x &lt; y</response><html><p>x</p></html><late>z</late>"
        + "</webevents>", xml.toString());

    JSONOutputPrinter json = new JSONOutputPrinter();
    print(json);
    assertEquals("{\"count\":2,\"queued\":true,"
        + "\"webhook\":{\"name\":\"a \\\"b\\\" & <c>\"},"
        + "\"event\":[{\"id\":7}],"
        + "\"webevents\":[{\"id\":\"1.2\"},{\"id\":\"1.3\"}],"
        + "\"response\":\"x < y\",\"html\":\"<p>x</p>\",\"late\":\"z\"}", json.toString());
  }

  @Test
  public void recordedCallsPrintAsTheDirectCalls() {
    UniversalHolder.Builder builder = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(builder)) {
      print(printer);
    }
    UniversalHolder holder = builder.build();
    for (OutputType type : OutputType.values()) {
      StringWriter direct = new StringWriter();
      try (UniversalPrinter out = UniversalPrinter.newWriter(direct, type)) {
        print(out);
      }
      StringWriter replayed = new StringWriter();
      try (UniversalPrinter out = UniversalPrinter.newWriter(replayed, type)) {
        out.write(holder);
      }
      assertEquals(direct.toString(), replayed.toString());
    }
  }

}
