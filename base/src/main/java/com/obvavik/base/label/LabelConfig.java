package com.obvavik.base.label;

import java.io.IOException;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The labels a group offers for comments and documents.
 */
public final class LabelConfig {

  private final List<String> commentLabels;

  private final List<String> documentLabels;

  LabelConfig(List<String> commentLabels, List<String> documentLabels) {
    // These are unmodifiable copies, so later changes to the caller's lists never show. A null
    // element throws.
    this.commentLabels = List.copyOf(commentLabels);
    this.documentLabels = List.copyOf(documentLabels);
  }

  public List<String> getCommentLabels() {
    return this.commentLabels;
  }

  /**
   * Writes <code>&lt;labels&gt;</code> with a <code>&lt;label name="" type="comment|document"/&gt;</code>
   * for each label.
   *
   * @param xml where to write
   *
   * @throws IOException if the XML cannot be written
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("labels", true);
    // Comment labels are always written before document labels.
    write(xml, "comment", this.commentLabels);
    write(xml, "document", this.documentLabels);
    xml.closeElement();
  }

  private static void write(XMLWriter xml, String type, List<String> labels) throws IOException {
    for (String label : labels) {
      xml.openElement("label");
      xml.attribute("name", label);
      xml.attribute("type", type);
      xml.closeElement();
    }
  }

}
