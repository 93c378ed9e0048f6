/*
 * Runs requests through a real GeneratorServlet for the ticket log endpoint, on the real database
 * and the configuration of the web application. A member of the "admin" group is created once
 * before the tests, and each request goes through get, which adds the "/api" prefix and collects
 * the response.
 */
package com.obvavik.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.generator.GeneratorServlet;
import com.obvavik.base.web.FakeHttp;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Requests to GetTicketLog through the generator host, as mapped in the service map.
 */
public class GeneratorServletTest {

  /**
   * A time-based suffix keeps the username new on each run.
   */
  private static final String ADMIN = "ticketlog-admin-" + System.currentTimeMillis();

  private static GeneratorServlet host = new GeneratorServlet();

  @BeforeAll
  static void init() throws Exception {
    // Relative to the module's working directory; it is set before both the database and the host
    // are initialised.
    GlobalSettings.setConfigFolder(new File("../obvavik/src/main/webapp/WEB-INF/config"));
    Database.init();
    host.init();
    // An administrator: member of the "admin" group
    try (Database db = Database.open()) {
      Transaction transaction = new Transaction(db);
      transaction.begin();
      // Uses the "admin" group if one already exists and creates it otherwise, so a database that
      // is reused still has only one such group.
      Group admin = DatabaseQuery.getGroupByName(db, "admin");
      if (admin == null) {
        admin = new Group("admin");
        admin.insert(db);
      }
      Member member = new Member(ADMIN, ADMIN + "@example.org");
      member.insert(db);
      new MemberForGroup(member, admin).insert(db);
      transaction.commit();
    }
  }

  @Test
  public void missingTicketThenLicenceRefusal() throws Exception {
    // Without a session or a "ticket" parameter the request fails with 400 and an XML error,
    // matching the ".xml" suffix.
    FakeHttp.Response res = get("/logs/ticket.xml", null, Map.of());
    assertEquals(400, res.status);
    assertEquals("<error id=\"0000\"><message>Missing parameter 'ticket'</message></error>", res.body.toString());

    // The administrator is refused: AdminSystemCheck finds no licence
    res = get("/logs/ticket.json", FakeHttp.session("s-1", ADMIN), Map.of("ticket", "s-1"));
    // The ".json" suffix makes the error JSON, with id 0102 in the body.
    assertEquals(403, res.status);
    assertEquals("application/json", res.contentType);
    assertTrue(res.body.toString().contains("\"id\":\"0102\""), res.body.toString());
  }

  /**
   * Sends a GET with no headers to the host, with "/api" added in front, so "/logs/ticket.xml"
   * becomes "/api/logs/ticket.xml"; the response records the status, content type and body.
   */
  private static FakeHttp.Response get(String path, @Nullable HttpSession session, Map<String, String> parameters) throws Exception {
    FakeHttp.Response res = new FakeHttp.Response();
    host.service(FakeHttp.request("GET", "/api" + path, session, Map.of(), parameters), res.proxy);
    return res;
  }

}
