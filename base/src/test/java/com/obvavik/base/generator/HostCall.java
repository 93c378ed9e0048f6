package com.obvavik.base.generator;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.web.FakeHttp;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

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

  /**
   * What the host finds from the path and the session: the {member}, group and URI of the path and
   * the member signed in, any of them null.
   */
  public record Path(@Nullable Member member, @Nullable Group group, @Nullable URI uri, @Nullable Member authenticated) {
  }

  /**
   * Finds the objects of the path in the database of the call.
   */
  public interface Resolver {
    Path resolve(Database db) throws Exception;
  }

  private HostCall() {
  }

  /**
   * @param generator  the generator
   * @param type       the output type
   * @param parameters the request parameters
   * @param resolver   finds the objects of the path
   *
   * @return the response; the transaction is committed, or aborted on an error
   */
  public static GeneratorResponse run(Generator generator, OutputType type, Map<String, String> parameters,
      Resolver resolver) throws Exception {
    try (Database db = Database.open()) {
      Transaction transaction = new Transaction(db);
      transaction.begin();
      Path path = resolver.resolve(db);
      GeneratorRequest request = new GeneratorRequest(FakeHttp.request("POST", "/api/test", null, Map.of(), parameters),
          db, transaction, path.member(), path.group(), path.uri());
      if (path.authenticated() != null) request.setAuthenticatedMember(path.authenticated());
      GeneratorResponse response = new GeneratorResponse(type);
      generator.process(request, response);
      // The output is written out while the transaction is open
      response.getContent();
      if (response.isError()) transaction.abort();
      else transaction.commit();
      return response;
    }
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
    GeneratorResponse response = run(generator, OutputType.JSON, parameters, db -> new Path(
        member != null ? MemberRule.getMember(db, member) : null, null, null,
        authenticated != null ? DatabaseQuery.getMemberById(db, authenticated) : null));
    return new Result(response.getStatus().code(), response.getContent());
  }

}
