/*
 * Revokes a member's access tokens, found by email, and reports how many were revoked in one XML
 * element. The member is looked up by email. AccessTokenManager revokes by that member's ID and
 * returns the count. Permission is decided by ManageOAuthCheck, built from the raw servlet
 * request.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Revoke access tokens for a given user.
 *
 * Parameters:
 * - email email for the member to clear tokens for
 *
 */
@Requires(database = true, parameters = "email")
public final class ClearTokensForUser implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, QueryFailedException {
    Database db = req.getDatabase();

    String email = req.getParameter(StandardParameters.email);
    // The assert relies on email being listed as required in @Requires.
    assert email != null;

    Member mem = DatabaseQuery.getMemberByEmail(db, email);
    // An unknown email is not an error: the count is 0, so the reply looks the same as for a
    // member who holds no tokens.
    int count = mem == null ? 0 : AccessTokenManager.singleton().revokeForMember(mem.getId());

    XMLWriter xml = res.getXMLWriter();
    xml.openElement("clear-user-tokens");
    // The reply echoes the email as given, even when no member matched it.
    xml.attribute("for", email);
    xml.attribute("count", count);
    xml.closeElement();
  }
}
