/*
 * Calls the client generators in-process through HostCall.json. Each call passes a map of
 * parameters plus a username and a member id, and the test reads the status and JSON body of the
 * returned Result. OAuthServer is started once and supplies run-suffixed members and ready-made
 * clients. One member owns the clients, and a second member checks access by someone who is not
 * the owner.
 */
package com.obvavik.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.generator.HostCall;
import com.obvavik.base.generator.HostCall.Result;
import com.obvavik.common.oauth.GrantType;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The client generators, behind the licence check (see GeneratorsOverHttpTest for their HTTP calls).
 */
public class ClientGeneratorsTest {

  /**
   * This one mapper parses the content of every Result in these tests.
   */
  private static final JsonMapper JSON = new JsonMapper();

  private static long ownerId;
  private static String owner;
  private static long otherId;

  @BeforeAll
  static void init() throws Exception {
    OAuthServer.start();
    // HostCall needs both the username and the id, so the name is built here in the same
    // prefix-RUN form that the stranger call uses.
    ownerId = OAuthServer.member("developer");
    owner = "developer-" + OAuthServer.RUN;
    otherId = OAuthServer.member("stranger");
  }

  @Test
  void createWithItsErrors() throws Exception {
    String name = "app-" + OAuthServer.RUN;
    Result created = HostCall.json(new CreateClient(), Map.of("name", name, "grant-type", "password",
        "redirect-uri", "https://localhost/app/callback", "scope", "openid profile"), owner, ownerId);
    assertEquals(201, created.status(), created.content());
    JsonNode json = JSON.readTree(created.content());
    // The generated secret is 22 characters long.
    assertEquals(22, json.path("secret").asString().length());
    assertEquals("https://localhost", json.path("client").path("client-uri").asString());
    assertTrue(json.path("client").path("confidential").asBoolean());
    // a new name only: the https redirect URI is kept, and so the client stays confidential
    Result renamed = HostCall.json(new UpdateClient(), Map.of("client", json.path("client").path("identifier").asString(),
        "name", name + "-renamed"), owner, ownerId);
    assertTrue(JSON.readTree(renamed.content()).path("client").path("confidential").asBoolean(), renamed.content());

    // This name is now taken by the renamed client, so creating another client with it fails with
    // 400.
    Result duplicate = HostCall.json(new CreateClient(), Map.of("name", name + "-renamed"), owner, ownerId);
    assertEquals(400, duplicate.status());
    assertTrue(duplicate.content().contains("Client already exists"), duplicate.content());

    // An explicit identifier must be 16 hexadecimal digits, so "not-hex" is refused.
    Result badIdentifier = HostCall.json(new CreateClient(), Map.of("name", name + "-x", "identifier", "not-hex"), owner, ownerId);
    assertEquals(400, badIdentifier.status());
    assertTrue(badIdentifier.content().contains("16 digit hexadecimal"), badIdentifier.content());

    // "openid" alone is accepted above, so "everything" is the scope that is refused.
    Result badScope = HostCall.json(new CreateClient(), Map.of("name", name + "-y", "scope", "openid everything"), owner, ownerId);
    assertEquals(400, badScope.status());
    assertTrue(badScope.content().contains("scope is not supported"), badScope.content());
  }

  @Test
  void getUpdateDelete() throws Exception {
    // This returns the identifier of a client named managed-RUN, owned by ownerId.
    String client = OAuthServer.client("managed", GrantType.authorization_code, ownerId, "all");

    Result got = HostCall.json(new GetClient(), Map.of("client", client), owner, ownerId);
    assertEquals(200, got.status(), got.content());
    assertEquals("managed-" + OAuthServer.RUN, JSON.readTree(got.content()).path("name").asString());
    // only the owner (or an administrator) may see it
    Result foreign = HostCall.json(new GetClient(), Map.of("client", client), "stranger-" + OAuthServer.RUN, otherId);
    // A member who is not the owner gets 403 for the same client.
    assertEquals(403, foreign.status());

    Result updated = HostCall.json(new UpdateClient(), Map.of("client", client, "name", "renamed-" + OAuthServer.RUN,
        "description", "Renamed", "grant-type", "client_credentials"), owner, ownerId);
    assertEquals(200, updated.status(), updated.content());
    JsonNode modified = JSON.readTree(updated.content()).path("client");
    assertEquals("renamed-" + OAuthServer.RUN, modified.path("name").asString());
    // a client credentials client has no refresh tokens
    assertEquals(0, modified.path("refresh-token-max-age").asLong());
    // A client named taken-RUN, owned by the other member, makes the rename collide even though
    // the owners differ, giving 400.
    OAuthServer.client("taken", GrantType.password, otherId, "all");
    Result taken = HostCall.json(new UpdateClient(), Map.of("client", client, "name", "taken-" + OAuthServer.RUN), owner, ownerId);
    assertEquals(400, taken.status(), taken.content());

    Result deleted = HostCall.json(new DeleteClient(), Map.of("client", client), owner, ownerId);
    assertEquals(200, deleted.status(), deleted.content());
    // Once deleted, the same lookup by the owner gives 404.
    assertEquals(404, HostCall.json(new GetClient(), Map.of("client", client), owner, ownerId).status());
  }

}
