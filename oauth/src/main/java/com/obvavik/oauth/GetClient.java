/*
 * Returns one OAuth client, as XML or JSON, to its owner or to an administrator. The client is
 * found by the client parameter. A miss gives NOT_FOUND, and a requester who is neither the owner
 * nor an administrator gets FORBIDDEN. The ownership rule is the same as in DeleteClient.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.IOException;

/**
 * Provide information about an existing client
 *
 * Parameters:
 * - client Identifier of the client
 *
 */
@Requires(parameters = "client")
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetClient implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewOAuthMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String clientId = req.getParameter(StandardParameters.client);
    Member member = req.getMember();
    Database db = req.getDatabase();

    // @Requires lists only client here; the assert documents that a member is still expected on
    // the request.
    assert clientId != null && member != null;

    Client client = OAuthQuery.getClient(db, clientId);
    if (client != null) {
      // Check admin or self only
      Member self = req.getAuthenticatedMember();
      assert self != null;
      boolean isAdministrator = MemberRule.isAdministrator(db, self);
      // Ownership compares the request's member with the client's owner by ID, while administrator
      // status comes from the authenticated member, so an administrator can read any client.
      boolean isSelf = member.getId().equals(client.getMember().getId());
      if (!isAdministrator && !isSelf) {
        res.setError(GeneratorStatus.FORBIDDEN, "The client is not owned by this member.");
        return;
      }

      // return the client
      UniversalPrinter out = res.getUniversalWriter();
      // Only writeClient output is sent, with no wrapping object and no separate secret field of
      // the kind CreateClient adds.
      out.writeClient(client);
      out.flush();
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, "Unable to find client");
    }
  }
}
