package com.obvavik.base.publication;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.db.model.Publication;

/**
 * Output of publications.
 */
public final class Publications {

  /**
   * Only available via static methods.
   */
  private Publications() {
  }

  /**
   * Writes a publication object.
   *
   * @param pub   the publication
   * @param out   where to write
   * @param close whether to close the object; if false the caller adds to it and closes it
   */
  public static void print(Publication pub, OutputPrinter out, boolean close) {
    out.startObject("publication");
    out.field("id", pub.getId());
    // longValue() throws on a null ID, so the publication must have an XLink ID.
    out.field("xlinkid", pub.getXLinkId().longValue());
    out.field("type", pub.getType());
    // -1 when unknown
    if (pub.getRootURIId().longValue() != -1) out.field("rooturiid", pub.getRootURIId().longValue());
    if (pub.getDefaultGroupId().longValue() != -1) out.field("defaultgroupid", pub.getDefaultGroupId().longValue());
    // When close is false the object stays open, and the caller must add its fields and call
    // endObject.
    if (close) out.endObject();
  }

}
