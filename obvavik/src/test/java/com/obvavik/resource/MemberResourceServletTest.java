package com.obvavik.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.io.Files;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.utils.MemberTempFiles;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MemberResourceServlet as web.xml maps it, in an embedded Jetty over the real database.
 */
public class MemberResourceServletTest {

  /** Names unique to this run: the database keeps the rows of earlier runs. */
  private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

  @TempDir
  static Path webapp;

  static WebApp app;

  static Member owner;

  static Member other;

  static Group group;

  static File report;

  @BeforeAll
  static void start() throws Exception {
    // Stands in for the sign-in, which puts the member's username in the session
    app = new WebApp(webapp).filter((req, res, chain) -> {
      String username = ((HttpServletRequest) req).getHeader("X-Test-Username");
      if (username != null) ((HttpServletRequest) req).getSession().setAttribute("ps-username", username);
      chain.doFilter(req, res);
    }).start();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      group = new Group("res" + RUN);
      group.insert(db);
      owner = new Member("owner-" + RUN, "owner-" + RUN + "@example.org");
      owner.insert(db);
      other = new Member("other-" + RUN, "other-" + RUN + "@example.org");
      other.insert(db);
      new MemberForGroup(owner, group).insert(db);
      new MemberForGroup(other, group).insert(db);
      tr.commit();
    }
    // getTempFolder creates the owner's folder for the group before the file is written.
    report = new File(MemberTempFiles.getTempFolder(owner, group), "report.csv");
    java.nio.file.Files.writeString(report.toPath(), "a,b\n1,2\n");
  }

  @AfterAll
  static void stop() throws Exception {
    app.stop();
    report.delete();
  }

  @Test
  public void ownFileIsBehindTheLicenceCheck() throws Exception {
    // The member may view the group, but the licence check of PermissionManager refuses
    HttpResponse<byte[]> res = app.get("/member-resource/res" + RUN + "/report.csv", "X-Test-Username", "owner-" + RUN);
    assertEquals(403, res.statusCode());
    // Files are served once and then deleted, so a file still present shows it was not served.
    assertTrue(report.exists());
  }

  @Test
  public void ownFileOnlyAfterTheCheck() throws Exception {
    // What the servlet resolves after the check: the requesting member's temporary folder
    assertTrue(Files.safeDescendantFile(MemberTempFiles.getTempFolder(owner, group), "report.csv").isFile());
    // Folders are per member: the same name under another member's folder does not exist.
    assertFalse(Files.safeDescendantFile(MemberTempFiles.getTempFolder(other, group), "report.csv").exists());
  }

  @Test
  public void refusesPathOutOfRoot() throws Exception {
    // ".." segments that climb above the root are answered with 400 and "Illegal path".
    HttpResponse<byte[]> res = app.get("/member-resource/?path=/res" + RUN + "/../../owner/report.csv");
    assertEquals(400, res.statusCode());
    assertTrue(new String(res.body(), StandardCharsets.UTF_8).contains("Illegal path"));
  }

}
