package com.obvavik.db.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cross references pointing to a URI: for each target fragment, in the order found, the IDs
 * of the XRef XLinks.
 */
public final class ReverseXRefs {

  private final Map<String, List<Long>> xrefs;

  /**
   * @param expectedSize the expected number of cross references
   */
  public ReverseXRefs(int expectedSize) {
    // Twice the expected size keeps the map under its 0.75 load factor, so it does not resize: 100
    // expected gives 200 buckets, room for 150. A negative size, or a doubling that overflows,
    // falls back to 16.
    this.xrefs = new LinkedHashMap<>(Math.max(16, expectedSize * 2));
  }

  /**
   * @param fragment the target fragment
   * @param xlinkId  the ID of the XRef XLink
   */
  public void addReverseXRef(String fragment, Long xlinkId) {
    // Repeated fragments keep one list, and IDs stay in the order they were added, duplicates
    // included.
    this.xrefs.computeIfAbsent(fragment, f -> new ArrayList<>()).add(xlinkId);
  }

}
