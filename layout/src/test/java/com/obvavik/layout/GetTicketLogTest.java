/*
 * Fills the access log with three requests and then runs GetTicketLog directly through HostCall to
 * check its XML and JSON output, its method filter, its choice of permission check and its error
 * for a bad date. Two of the requests share this run's ticket as their session, and the third uses
 * a ticket that only starts with it. The assertions depend on that split.
 */
package com.obvavik.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.HostCall;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.web.FakeHttp;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GetTicketLog run as the generator host runs it once the permission check has passed (the check
 * itself is refused by the licence check, see GeneratorServletTest).
 */
public class GetTicketLogTest {

  /** A ticket of this run: the access log files keep the accesses of earlier runs. */
  private static final String TICKET = "ticket-" + Long.toString(System.nanoTime(), 36);

  /**
   * Logs GET home with status 200 and POST save with status 403 under TICKET, and logs GET other
   * under TICKET followed by "-other", which a prefix match on the ticket would also catch.
   */
  @BeforeAll
  static void init() throws Exception {
    GlobalSettings.setConfigFolder(new File("../obvavik/src/main/webapp/WEB-INF/config"));
    Database.init();
    HttpSession session = FakeHttp.session(TICKET, "jsmith");
    track(FakeHttp.request("GET", "/api/home.html", session, Map.of(), Map.of()), 200);
    track(FakeHttp.request("POST", "/api/save.html", session, Map.of(), Map.of()), 403);
    track(FakeHttp.request("GET", "/api/other.html", FakeHttp.session(TICKET + "-other", "jdoe"), Map.of(), Map.of()), 200);
  }

  /**
   * Every event is recorded for "jsmith", even the one whose session belongs to "jdoe". Each has
   * the "ui"/"home" component and the MEMBER permission, and only the status changes.
   */
  private static void track(javax.servlet.http.HttpServletRequest req, int status) {
    AccessEvent event = AccessEvent.newInstance(req, "jsmith");
    event.setComponent("ui", "home");
    event.setStatus(status);
    event.setPermission(AccessEvent.Permission.MEMBER);
    AccessLogger.track(event);
  }

  @Test
  public void ticketLogAsXMLAndJSON() throws Exception {
    String xml = process(OutputType.XML, Map.of("ticket", TICKET));
    assertTrue(xml.startsWith("<ticket-log ticket=\"" + TICKET + "\""), xml);
    // Only the two accesses of TICKET are counted: the one whose ticket merely starts with TICKET
    // is left out, as the check for "/api/other.html" confirms.
    assertTrue(xml.contains("total=\"2\""), xml);
    assertTrue(xml.contains("method=\"POST\" path=\"/api/save.html\" status=\"403\""), xml);
    assertFalse(xml.contains("/api/other.html"), xml);

    // The "methods" filter is given in lower case as "post" and still keeps the POST access, so
    // the total falls from 2 to 1 and the GET home access is gone.
    String json = process(OutputType.JSON, Map.of("ticket", TICKET, "methods", "post"));
    assertTrue(json.startsWith("{") && json.contains("\"ticket\":\"" + TICKET + "\""), json);
    // In the JSON output the total is a string, "1", not a number.
    assertTrue(json.contains("\"total\":\"1\""), json);
    assertTrue(json.contains("\"access\":{"), json);
    assertTrue(json.contains("\"path\":\"/api/save.html\""), json);
    assertFalse(json.contains("/api/home.html"), json);
  }

  @Test
  public void groupLogsNeedEditRightsOnTheGroupRead() throws Exception {
    try (Database db = Database.open()) {
      // The request has no session, and the database session, transaction and null arguments are
      // there only so that getPermissionCheck can read the parameters.
      GeneratorRequest req = new GeneratorRequest(FakeHttp.request("GET", "/api/logs/ticket", null, Map.of(),
          Map.of("ticket", TICKET, "groupid", "1")), db, new Transaction(db), null, null, null);
      // A "groupid" parameter makes the service ask for an EditURICheck.
      assertTrue(new GetTicketLog().getPermissionCheck(req) instanceof EditURICheck);
    }
  }

  @Test
  public void unparseableDateIsBadRequest() throws Exception {
    // A date that cannot be parsed, "yesterday", gives BAD_REQUEST and an XML error that quotes
    // the value.
    GeneratorResponse res = run(OutputType.XML, Map.of("ticket", TICKET, "date", "yesterday"));
    assertEquals(GeneratorStatus.BAD_REQUEST, res.getStatus());
    assertEquals("<error id=\"0000\"><message>Unparseable date 'yesterday'</message></error>", res.getContent());
  }

  /**
   * Fails unless the status is OK, then returns the body.
   */
  private static String process(OutputType type, Map<String, String> parameters) throws Exception {
    GeneratorResponse res = run(type, parameters);
    assertEquals(GeneratorStatus.OK, res.getStatus());
    return res.getContent();
  }

  private static GeneratorResponse run(OutputType type, Map<String, String> parameters) throws Exception {
    // The path supplier ignores the database and gives a path of four nulls, with no service,
    // group, project or URI.
    return HostCall.run(new GetTicketLog(), type, parameters, db -> new HostCall.Path(null, null, null, null));
  }

}
