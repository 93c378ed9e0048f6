package com.obvavik.db.util;

import com.obvavik.db.model.XLink;

import java.util.Iterator;

/**
 * Utility methods for XLinks.
 */
public final class XLinks {

  private XLinks() {
  }

  /**
   * @param xl an XLink
   * @return whether it is a comment
   */
  public static boolean isComment(XLink xl) {
    // Case-sensitive exact match; a null content role gives false.
    return "Comment".equals(xl.getContentRole());
  }

  /**
   * @param xl an XLink
   * @return the root of its thread: the first XLink it replies to (other than itself), or the XLink
   *         itself
   */
  public static XLink getThreadRoot(XLink xl) {
    Iterator<XLink> replyTos = xl.getReplyTos();
    while (replyTos.hasNext()) {
      XLink root = replyTos.next();
      // Only the first other reply-to is returned, and its own reply-tos are not followed. An
      // XLink that replies only to itself is its own root.
      if (root != xl) return root;
    }
    return xl;
  }

}
