/*
 * Lists the persistent OAuth tokens held by the member named in the request. The permission check
 * and process each resolve that member through Members.getMember. In the check, a
 * DatabaseException falls back to ManageOAuthCheck; otherwise ViewOAuthMemberCheck is built for
 * the member. Processing answers NOT_FOUND for a null member and loads the tokens by member ID. It
 * then works out whether the authenticated caller is an administrator and passes that flag to
 * writePersistentToken for every token.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.oauth.util.MemberErrorID;
import com.obvavik.oauth.util.Members;

import java.io.IOException;
import java.util.Collection;

/**
 * This generator lists the persistent OAuth tokens for the given member.
 */
@Output(types= {OutputType.JSON, OutputType.XML})
public final class ListPersistentTokensForMember implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Member mem;
    try {
      mem = Members.getMember(req);
    } catch (DatabaseException ex) {
      // A database failure while resolving the member does not deny access outright; instead it
      // requires the broader manage-OAuth permission.
      return new ManageOAuthCheck(req.getHttpServletRequest());
    }
    return new ViewOAuthMemberCheck(mem);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // Get the member
    Member mem = Members.getMember(req);
    if (mem == null) {
      // The member is looked up again here, separately from the permission check, so a missing
      // member is reported as NOT_FOUND.
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    // Get all the persistent tokens for this member
    Database db = req.getDatabase();
    Collection<PersistentToken> tokens = OAuthQuery.listPersistentTokensByMemberID(db, mem.getId());

    // Check if the authenticated member is an administrator
    Member authmember = req.getAuthenticatedMember();
    // Stays false when no member is authenticated, so such requests always get the
    // non-administrator form of each token.
    boolean admin = false;
    if (authmember != null) {
      UserDetailsManager manager = new UserDetailsManager();
      // The administrator test reads the flags of the caller's user details, not those of the
      // member whose tokens are listed.
      UserDetails userdetails = manager.get(db, authmember.getId(), false);
      admin = MemberRule.isAdministrator(userdetails.flags());
    }

    // Return the results
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("persistent-tokens");
    out.startCollection("persistent-tokens", OutputPrinter.CollectionOption.JSON_ONLY);
    for (PersistentToken token : tokens) {
      out.writePersistentToken(token, admin);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
