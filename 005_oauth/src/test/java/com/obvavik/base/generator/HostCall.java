package com.obvavik.base.generator;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.web.FakeHttp;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;

import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Runs a generator as {@link GeneratorServlet} does once the permission check has passed: the
 * licence check refuses every HTTP call, so the tests of the jobs begin here.
 */
public final class HostCall {

  /**
   * The status and content the host would send.
   */
  public record Result(int status, String content) {
  }

  private HostCall() {
  }

  /**
   * @param generator     the generator
   * @param parameters    the request parameters
   * @param member        the {member} of the path, if any
   * @param authenticated the ID of the calling member, if any
   *
   * @return the JSON response
   */
  public static Result json(Generator generator, Map<String, String> parameters, @Nullable String member,
      @Nullable Long authenticated) throws Exception {
    try (Database db = Database.open()) {
      Transaction transaction = new Transaction(db);
      transaction.begin();
      Member m = member != null ? MemberRule.getMember(db, member) : null;
      GeneratorRequest request = new GeneratorRequest(FakeHttp.request("POST", "/api/test.json", null, Map.of(), parameters), db, transaction, m, null, null);
      if (authenticated != null) request.setAuthenticatedMember(DatabaseQuery.getMemberById(db, authenticated));
      GeneratorResponse response = new GeneratorResponse(OutputType.JSON);
      generator.process(request, response);
      String content = response.getContent();
      if (response.isError()) transaction.abort();
      else transaction.commit();
      return new Result(response.getStatus().code(), content);
    }
  }

}
