/*
 * Deletes an OAuth client and whatever depends on it. The client must be owned by the requested
 * member, unless the authenticated member is an administrator. Deletion is refused while any
 * webhook references the client. Otherwise the client's persistent tokens are deleted, live access
 * tokens and codes for its identifier are revoked, the client is deleted and its URI is removed
 * from the CORS origins. Success is an empty client-delete element, and an unknown client gives
 * NOT_FOUND.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.CORS;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Delete a client
 *
 * Parameters:
 * - client Identifier of the client
 *
 */
@Requires(database = true, member = true, parameters = "client")
public final class DeleteClient implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewOAuthMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String clientId = req.getParameter(StandardParameters.client);
    Member member = req.getMember();
    Database db = req.getDatabase();

    assert clientId != null && member != null;

    Client client = OAuthQuery.getClient(db, clientId);
    if (client != null) {
      // Webhooks block deletion, so they must be removed before the client can be.
      if (!WebhookQuery.listWebhooksByClientID(db, client.getId()).isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, "The client can not be deleted while it has webhooks.");
        return;
      }
      // The URI is captured before client.delete so the CORS origin can still be removed once the
      // client is gone.
      String clientURI = client.getClientURI();

      // Check be admin or self only
      Member self = req.getAuthenticatedMember();
      assert self != null;
      boolean isAdministrator = MemberRule.isAdministrator(db, self);
      // Administrator status is judged on the authenticated member, while ownership compares the
      // requested member with the client's owner by ID.
      boolean isSelf = member.getId().equals(client.getMember().getId());
      if (!isAdministrator && !isSelf) {
        res.setError(GeneratorStatus.FORBIDDEN, "The client is not owned by this member.");
        return;
      }

      // delete tokens and codes
      List<PersistentToken> tokens = OAuthQuery.listPersistentTokensByClientID(db, client.getId());
      // Tokens, access tokens and codes are cleared before the client itself, so nothing issued to
      // it remains usable.
      for (PersistentToken token : tokens)
        token.delete(db);
      AccessTokenManager.singleton().revokeForClient(client.getIdentifier());
      CodeManager.singleton().revokeForClient(client.getIdentifier());

      client.delete(db);

      CORS.removeOrigin(clientURI);

      // Success
      XMLWriter xml = res.getXMLWriter();
      xml.openElement("client-delete");
      xml.closeElement();
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, "Unable to find client");
    }
  }
}
