package com.obvavik.base.oauth.openid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Scope;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class ClaimsProviderTest {

  @Test
  void claimsOfMemberForOpenIdProfileEmail() throws DatabaseException {
    GlobalSettings.setConfigFolder(new File("../001_obvavik/src/main/webapp/WEB-INF/config"));
    Database.init();
    try (Database db = Database.open()) {
      String username = "claims" + System.nanoTime();
      Member member = new Member(username, username + "@example.org");
      member.setSurname("Smith");
      Transaction tr = new Transaction(db);
      tr.begin();
      db.getPersistenceManager().makePersistent(member);
      tr.commit();
      try {
        Map<?, ?> claims = new JsonMapper().readValue(new ClaimsProvider()
            .getClaims(db, member.getId(), Set.of(Scope.OPENID, Scope.PROFILE, Scope.EMAIL)).toJSON(), Map.class);
        assertEquals(Map.of("name", " Smith", "given_name", "", "family_name", "Smith",
            "preferred_username", username, "email", username + "@example.org"), claims);
      } finally {
        tr.begin();
        db.getPersistenceManager().deletePersistent(member);
        tr.commit();
      }
    }
  }
}
