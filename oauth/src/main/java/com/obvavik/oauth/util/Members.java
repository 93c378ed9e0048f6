package com.obvavik.oauth.util;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Utilities for {@link Member}.
 */
public final class Members {

  /**
   * Private constructor for class with only static methods.
   */
  private Members() {
  }

  /**
   * Return the member specified in the request.
   * 
   * @param req The request of the client.
   * 
   * @return the member named by the member parameter if there is one;
   *         the member of the request otherwise.
   * 
   * @throws QueryFailedException If one of the queries failed.
   */
  public static @Nullable Member getMember(GeneratorRequest req) throws QueryFailedException {
    String member = req.getParameter(StandardParameters.member);
    // An empty member parameter counts as absent, so the request's own member is returned. Either
    // branch may yield null, as the method's nullable return allows.
    if (member != null && !member.isEmpty())
      return MemberRule.getMember(req.getDatabase(), member);
    else
      return req.getMember();
  }

}
