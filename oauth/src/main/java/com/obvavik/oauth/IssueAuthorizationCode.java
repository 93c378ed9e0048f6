/*
 * Issues an authorization code for a client on behalf of a given member and returns it together
 * with the client and the member. The endpoint is closed unless the global setting
 * manualTokenCreation is true, in which case ManageOAuthCheck decides. The client identifier and
 * member ID are both checked against the database. CodeManager then issues a code bound to the
 * client's redirect URI, and the client's last-token mark is updated.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.IOException;

/**
 * Issues a new authorization code by impersonating given member.
 *
 * Parameters:
 * - client-identifier client who is going to be allowed to make the requests
 * - member-id member ID of ObvaVik real account being impersonated
 * - scope (optional) OAuth scope
 *
 */
@Requires(parameters = { "client-identifier", "member-id" })
@Output(types = { OutputType.XML, OutputType.JSON })
public final class IssueAuthorizationCode implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // manualTokenCreation defaults to false, so without it every request meets ForbiddenCheck.
    if (GlobalSettings.getBoolean("manualTokenCreation", false))
      return new ManageOAuthCheck(req.getHttpServletRequest());
    else
      return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String clientId = req.getParameter(StandardParameters.client_identifier);
    // A missing member-id falls back to -1 and is still passed to the member lookup.
    long   memberId = req.getParameter(StandardParameters.member_id, -1L);
    // A missing scope is passed on to CodeManager as the empty string.
    String scope    = req.getParameter(StandardParameters.scope, "");
    assert clientId != null;

    Database db = req.getDatabase();

    // Validate parameters
    Client client = OAuthQuery.getClientByIdentifier(db, clientId);
    if (client == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid client ID");
      return;
    }

    Member member = DatabaseQuery.getMemberById(db, memberId);
    if (member == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid member ID");
      return;
    }

    // Issue code
    CodeManager manager = CodeManager.singleton();
    try {
      String code = manager.issue(clientId, client.getRedirectURI(), memberId, scope);
      // The last-token mark is updated only after issue succeeds; an OAuthException skips it.
      client.updateLastToken();

      AuthorizationCode instance = manager.get(code);
      // The code is read back to print its details. If it cannot be found, no CREATED status and
      // no body are written.
      if (instance != null) {
        res.setStatus(GeneratorStatus.CREATED);
        UniversalPrinter out = res.getUniversalWriter();
        out.startObject("authorization-code-issue");
        out.write(instance);
        out.writeClient(client);
        out.writeMember(member);
        out.endObject();
        out.flush();
      }

    } catch(OAuthException ex) {
      // A failure inside CodeManager is reported as SERVER_ERROR carrying the exception's message.
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
    }
  }

}
