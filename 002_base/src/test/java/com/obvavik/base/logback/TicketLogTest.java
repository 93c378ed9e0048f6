package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.web.FakeHttp;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * The accesses written by AccessLogger are found again by TicketLog, with its filters.
 */
public class TicketLogTest {

  @TempDir
  File folder;

  private static void track(HttpSession session, String method, String path, int status, AccessEvent.Permission permission) {
    AccessEvent event = AccessEvent.newInstance(FakeHttp.request(method, path, session, Map.of(), Map.of()), "jsmith");
    event.setComponent("ui", "home");
    event.setTime(12);
    event.setStatus(status);
    event.setPermission(permission);
    AccessLogger.track(event);
  }

  @Test
  public void accessesOfATicketAreReadBackFiltered() throws IOException {
    AccessLogger.init(this.folder);
    HttpSession mine = FakeHttp.session("ticket-1");
    track(mine, "GET", "/ui/home.html", 200, AccessEvent.Permission.MEMBER);
    track(mine, "POST", "/ui/save.html", 403, AccessEvent.Permission.ADMINISTRATOR);
    track(FakeHttp.session("ticket-2"), "GET", "/ui/other.html", 200, AccessEvent.Permission.PUBLIC);
    assertTrue(new File(this.folder, "access-"+LocalDate.now()+".log").isFile());

    // All the accesses of the ticket
    String all = toXML(new TicketLog(AccessLogger.getInstance(), "ticket-1", null, null));
    assertTrue(all.contains("total=\"2\""), all);
    assertTrue(all.contains("method=\"GET\" path=\"/ui/home.html\" status=\"200\" time=\"12\" permission=\"member\" username=\"jsmith\""), all);
    assertTrue(all.contains("level=\"WARN\" ticket=\"ticket-1\" method=\"POST\""), all);
    assertFalse(all.contains("/ui/other.html"), all);

    // Without INFO, by permission, by method
    TicketLog log = new TicketLog(AccessLogger.getInstance(), "ticket-1", null, null);
    log.addExcludeType("INFO");
    assertTrue(toXML(log).contains("total=\"1\""));
    log = new TicketLog(AccessLogger.getInstance(), "ticket-1", null, null);
    log.setPermissions(List.of("member"));
    log.setMethods(List.of("post"));
    assertTrue(toXML(log).contains("total=\"0\""));

    // Second page of one access a page
    log = new TicketLog(AccessLogger.getInstance(), "ticket-1", null, null);
    log.setPagination(2, 1);
    String page = toXML(log);
    assertEquals(1, page.split("<access ").length - 1, page);
    assertTrue(page.contains("/ui/save.html"), page);
  }

  private static String toXML(TicketLog log) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    log.toXML(xml);
    return xml.toString();
  }

}
