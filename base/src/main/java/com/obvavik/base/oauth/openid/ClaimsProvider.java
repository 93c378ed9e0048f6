package com.obvavik.base.oauth.openid;

import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Scope;

import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility to extract the open ID claims from the database.
 *
 */
public final class ClaimsProvider {

  /**
   * Slf4j
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ClaimsProvider.class);

  /**
   * Creates a new claims provider.
   *
   */
  public ClaimsProvider() {
  }

  /**
   * Obtain a set of claims for the given user and scopes.
   *
   * @param db       The database.
   * @param memberId The member ID.
   * @param scopes   The scopes.
   */
  public JWTClaimSet getClaims(Database db, Long memberId, Set<Scope> scopes) {
    // The claim set is always returned, even when the member is missing or the query fails;
    // callers then get fewer or no claims rather than an exception.
    JWTClaimSet claims = new JWTClaimSet();
    Transaction tr = new Transaction(db);
    try {
      // Obtain the member.
      Member member = DatabaseQuery.getMemberById(db, memberId);

      // Check scopes.
      if (scopes.contains(Scope.PROFILE) && null != member) {
        // A missing first name or surname becomes an empty string, so "name" keeps its single
        // space, e.g. only a surname "Smith" gives " Smith".
        String givenName = Objects.toString(member.getFirstName(), "");
        String familyName = Objects.toString(member.getSurname(), "");

        claims.addClaim("name", givenName + " " + familyName);
        claims.addClaim("given_name", givenName);
        claims.addClaim("family_name", familyName);
        claims.addClaim("preferred_username", member.getUsername());
      }
      // Email is added only with the EMAIL scope; PROFILE alone never exposes it.
      if (scopes.contains(Scope.EMAIL) && null != member) {
        claims.addClaim("email", member.getEmail());
      }
    } catch (QueryFailedException ex) {
      tr.abort();
    } finally {
      // Commit runs in the finally block even after an abort, and a commit failure is only logged,
      // so the claims built so far are still returned.
      try {
        tr.commit();
      } catch (CommitTransactionException ex) {
        LOGGER.error("Unable to provide open ID claims", ex);
      }
    }
    return claims;
  }

}
