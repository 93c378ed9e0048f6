/*
 * Issues a refresh token for a client and a member and returns it with status CREATED, as JSON or
 * XML. Access is gated as in IssueAuthorizationCode: manualTokenCreation must be true, and then
 * ManageOAuthCheck decides. The client and member are validated first. Unlike authorization codes,
 * the token is created as a PersistentToken through the database rather than through a manager.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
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
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;

/**
 * Issues a new refresh token given parameters.
 *
 * Parameters:
 * - client-identifier client who is going to be allowed to make the requests
 * - member-id member ID of ObvaVik real account being impersonated
 * - scope (optional) OAuth scope of the refresh token
 *
 */
@Requires(parameters = {"client-identifier", "member-id"})
@Output(types = {OutputType.JSON, OutputType.XML})
public final class IssueRefreshToken implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // manualTokenCreation defaults to false, so unless it is set every request gets
    // ForbiddenCheck.
    if (GlobalSettings.getBoolean("manualTokenCreation", false))
      return new ManageOAuthCheck(req.getHttpServletRequest());
    else
      return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String clientId = req.getParameter(StandardParameters.client_identifier);
    // A missing member-id falls back to -1 and is passed to the member lookup.
    long memberId = req.getParameter(StandardParameters.member_id, -1L);
    // A missing scope reaches issueRefreshToken as the empty string.
    String scope = req.getParameter(StandardParameters.scope, "");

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

    // Issue token
    PersistentToken t = PersistentToken.issueRefreshToken(db, client, member, scope);

    res.setStatus(GeneratorStatus.CREATED);
    UniversalPrinter out = res.getUniversalWriter();
    // The token is wrapped in a refresh-token-issue object, whereas GetTokenInfo writes a
    // persistent token unwrapped.
    out.startObject("refresh-token-issue");
    out.writePersistentToken(t);
    out.endObject();
    out.flush();
  }
}
