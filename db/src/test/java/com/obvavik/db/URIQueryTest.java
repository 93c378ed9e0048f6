package com.obvavik.db;

import static com.obvavik.db.QueryTests.ids;
import static com.obvavik.db.QueryTests.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * URI and group URI queries of DatabaseQuery on the real database: by ID, by scheme, host, port and
 * path, and in a group folder.
 */
public class URIQueryTest {

  /** Names unique to this run: the database keeps the rows of earlier runs. */
  private static final String RUN = Long.toString(System.nanoTime(), 36);

  /**
   * A host of its own per run keeps lookups by host from matching URIs left by earlier runs.
   */
  private static final String HOST = "uq-" + RUN + ".localhost";

  private static final String FOLDER = "/uq/" + RUN;

  @BeforeAll
  static void init() throws DatabaseException {
    QueryTests.start();
  }

  @Test
  void urisAndGroupURIsByIdHostPathAndFolder() throws DatabaseException {
    Long groupId;
    Long hostId;
    Long groupUriId;
    Long subUriId;
    Long docId;
    Long subId;
    Long nestedId;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group group = new Group("uq-" + RUN);
      group.insert(db);
      Host host = new Host(HOST, false);
      host.insert(db);
      GroupURI guri = new GroupURI(host, "http", 8080, FOLDER + "/*");
      guri.insert(db);
      new GroupURIForGroup(guri, group).insert(db);
      URI doc = new URI(host, "http", 8080, FOLDER + "/Doc.psml");
      URI sub = new URI(host, "http", 8080, FOLDER + "/sub");
      URI nested = new URI(host, "http", 8080, FOLDER + "/sub/nested.psml");
      for (URI uri : new URI[] {doc, sub, nested}) {
        uri.insert(db);
        uri.getGroupURIsCol().add(guri);
      }
      // The sub folder is a folder of the group too
      GroupURI subUri = new GroupURI(host, "http", 8080, FOLDER + "/sub/*");
      subUri.insert(db);
      new GroupURIForGroup(subUri, group).insert(db);
      nested.getGroupURIsCol().add(subUri);
      tr.commit();
      // The IDs are kept in locals because the checks run on a second Database.open() and look
      // everything up by ID.
      subUriId = subUri.getId();
      groupId = group.getId();
      hostId = host.getId();
      groupUriId = guri.getId();
      docId = doc.getId();
      subId = sub.getId();
      nestedId = nested.getId();
      // The types, which the model class has no setter for
      tr.begin();
      // Only sub becomes a folder, which lets the children query below return sub alone while the
      // documents stay out.
      sql(db, "UPDATE URI SET Type = 'folder', Folder = ? WHERE URIID = ?", true, subId);
      sql(db, "UPDATE URI SET Type = 'psml' WHERE URIID IN (?, ?)", docId, nestedId);
      tr.commit();
      // Objects cached at the first commit do not know the values set with SQL
      db.getPersistenceManager().getPersistenceManagerFactory().getDataStoreCache().evictAll();
    }
    try (Database db = Database.open()) {
      assertEquals(FOLDER + "/Doc.psml", DatabaseQuery.getURIById(db, docId).getPath());
      // By scheme, host, port and path: regardless of case, or with its case
      assertEquals(docId, DatabaseQuery.getURIBySchemeHostPortPath(db, "http", HOST, 8080, FOLDER + "/doc.PSML").getId());
      assertEquals(docId, DatabaseQuery.getURIBySchemeHostIDPortPathCase(db, "http", hostId, 8080, FOLDER + "/Doc.psml").getId());
      assertNull(DatabaseQuery.getURIBySchemeHostIDPortPathCase(db, "http", hostId, 8080, FOLDER + "/doc.psml"));
      // Same host, port and path with another scheme finds nothing, so the scheme is part of the
      // match.
      assertNull(DatabaseQuery.getURIBySchemeHostPortPath(db, "https", HOST, 8080, FOLDER + "/Doc.psml"));
      // Under a path, without folders
      assertEquals(List.of(docId, nestedId), ids(DatabaseQuery.getURIsBySchemeHostPortSubpath(db, "http", HOST, 8080, FOLDER + "/", false)));

      GroupURI guri = DatabaseQuery.getGroupURIById(db, groupUriId);
      assertEquals(FOLDER + "/*", guri.getPath());
      // The upper-cased folder still finds the group URI, so this lookup also ignores case.
      assertEquals(groupUriId, DatabaseQuery.getGroupURIBySchemeHostPortPath(db, "http", HOST, 8080, FOLDER.toUpperCase(Locale.ROOT) + "/*").getId());
      // The group folders above a path
      assertEquals(List.of(groupUriId, subUriId), ids(DatabaseQuery.getGroupURIsBySchemeHostPortSuperSubpathCol(db, "http", HOST, 8080, FOLDER + "/sub/nested.psml", false, true)));

      // In the group folder
      assertEquals(List.of(docId, subId, nestedId), ids(DatabaseQuery.getURIsByGroupURI(db, guri)));
      // Page 1 with size 10 is enough for the three URIs under FOLDER, the folder sub included.
      assertEquals(List.of(docId, subId, nestedId), ids(DatabaseQuery.getURIsBySchemeHostPortDirectoryType(db, groupId, "http", HOST, 8080,
          FOLDER, true, true, "descendants", null, 1, 10, false)));
      assertEquals(List.of(subId), ids(DatabaseQuery.getURIsBySchemeHostPortDirectoryType(db, groupId, "http", HOST, 8080,
          FOLDER, false, true, "children", null, 1, 10, false)));
      // The root directory has no ancestors, nor ancestor folders to list
      for (String relationship : List.of("ancestors", "ancestors-siblings")) {
        assertEquals(List.of(), ids(DatabaseQuery.getURIsBySchemeHostPortDirectoryType(db, groupId, "http", HOST, 8080,
            "/", true, true, relationship, null, 1, 10, false)));
      }
      // Once, though through two of its folders
      assertEquals(List.of(groupId), ids(DatabaseQuery.getGroupsByURIIdCol(db, nestedId)));
      // Excluding the name "public" keeps the test group, whose name differs.
      assertEquals(List.of(groupId), ids(DatabaseQuery.getGroupsByURIIdColNameNotEquals(db, nestedId, new String[] {"public"})));
    }
  }

}
