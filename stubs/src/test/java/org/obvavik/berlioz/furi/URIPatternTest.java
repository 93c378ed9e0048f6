package org.obvavik.berlioz.furi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class URIPatternTest {

  @Test
  void matchesOneSegmentPerVariableAndExpandsBack() {
    URIPattern pattern = new URIPattern("/ui/g/{group}/d/{uri}");
    URIResolveResult result = pattern.match("/ui/g/acme%20docs/d/42");
    assertNotNull(result);
    assertEquals("acme docs", result.get("group"));
    assertEquals("42", result.get("uri"));
    assertEquals(List.of("group", "uri"), List.copyOf(result.names()));
    assertNull(pattern.match("/ui/g/acme/sub/d/42"));
    URIParameters parameters = new URIParameters();
    parameters.set("group", "other docs");
    parameters.set("uri", "42");
    assertEquals("/ui/g/other%20docs/d/42", pattern.expand(parameters));
  }

}
