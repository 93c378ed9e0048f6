package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host of the generators.
 *
 * <p>The service map (<code>generators.xml</code> in the configuration folder) lists each
 * generator with its HTTP method and its path, in which <code>{member}</code>,
 * <code>{group}</code> and <code>{uri}</code> stand for one path segment each. The path of the
 * request (after the servlet path) ends with <code>.xml</code> or <code>.json</code> to choose
 * the output type.
 *
 * <p>For each request the host finds the generator, checks its {@link Output} type and its
 * {@link Requires} items (400), opens the database, resolves the member, group and URI of the
 * path (404 when unknown), runs the {@link SingleCheck} through
 * <code>PermissionManager.check</code>, calls <code>process</code> in a transaction (committed,
 * or aborted on an error) and writes the response with the status the generator set.
 */
public final class GeneratorServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorServlet.class);

  /**
   * The name of the service map in the configuration folder.
   */
  public static final String SERVICES_FILE = "generators.xml";

  /**
   * The path variables and what they stand for.
   */
  private static final List<String> VARIABLES = Arrays.asList("member", "group", "uri");

  /**
   * The services, in the order of the service map.
   */
  private transient List<Service> services = Collections.emptyList();

  @Override
  public void init() throws ServletException {
    File folder = GlobalSettings.getConfigFolder();
    // Without a configured folder the service map is read from WEB-INF/config of the web
    // application.
    if (folder == null) folder = new File(getServletContext().getRealPath("/WEB-INF/config"));
    // A missing or unreadable service map fails init with a ServletException.
    this.services = loadServices(new File(folder, SERVICES_FILE));
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // A request with no path info is matched as the empty path.
    String path = req.getPathInfo() != null ? req.getPathInfo() : "";
    OutputType type = null;
    if (path.endsWith(".xml")) {
      type = OutputType.XML;
      // The suffix is removed before matching, so paths in the map carry no extension:
      // "/groups/g1.json" matches "/groups/{group}" with JSON output.
      path = path.substring(0, path.length() - 4);
    } else if (path.endsWith(".json")) {
      type = OutputType.JSON;
      path = path.substring(0, path.length() - 5);
    }

    // Find the generator
    Service service = null;
    Matcher matcher = null;
    // Map order decides: a path matching several entries goes to the first one listed.
    for (Service s : this.services) {
      Matcher m = s.pattern.matcher(path);
      if (s.method.equalsIgnoreCase(req.getMethod()) && m.matches()) {
        service = s;
        matcher = m;
        break;
      }
    }
    if (service == null || matcher == null) {
      // The output type of the generator is unknown here, so the error goes out as XML when the
      // path has no suffix.
      sendError(res, type != null ? type : OutputType.XML, HttpServletResponse.SC_NOT_FOUND,
          FrameworkErrorID.GENERATOR_NOT_FOUND, "No service for " + req.getMethod() + " " + path);
      return;
    }

    // Output type
    Output output = service.generator.getClass().getAnnotation(Output.class);
    // Without @Output both types are accepted; the first type listed is used when the path has no
    // suffix.
    List<OutputType> types = Arrays.asList(output != null ? output.types() : new OutputType[] { OutputType.XML, OutputType.JSON });
    if (type == null) type = types.get(0);
    if (!types.contains(type)) {
      sendError(res, type, HttpServletResponse.SC_NOT_ACCEPTABLE, null, "Output " + type + " not supported");
      return;
    }

    // Path variables and required parameters
    String member = null, group = null, uri = null;
    for (int i = 0; i < service.variables.size(); i++) {
      String variable = service.variables.get(i);
      // Group i + 1 because group 0 is the whole match. A variable in the path always captures at
      // least one character, so a Requires item is missing only when the service path lacks that
      // variable.
      if ("member".equals(variable)) member = matcher.group(i + 1);
      else if ("group".equals(variable)) group = matcher.group(i + 1);
      else uri = matcher.group(i + 1);
    }
    Requires requires = service.generator.getClass().getAnnotation(Requires.class);
    if (requires != null) {
      String missing = null;
      // Only the first missing item is reported, with path variables checked before parameters.
      if (requires.member() && member == null) missing = "member";
      else if (requires.group() && group == null) missing = "group";
      else if (requires.uri() && uri == null) missing = "uri";
      for (String name : requires.parameters()) {
        String value = req.getParameter(name);
        if (missing == null && (value == null || value.isEmpty())) missing = "parameter '" + name + "'";
      }
      if (missing != null) {
        sendError(res, type, HttpServletResponse.SC_BAD_REQUEST, null, "Missing " + missing);
        return;
      }
    }

    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.warn("Unable to open database: {}", ex.getMessage());
      sendError(res, type, HttpServletResponse.SC_SERVICE_UNAVAILABLE, null, ex.getMessage());
      return;
    }
    try {
      process(req, res, db, service, type, member, group, uri);
    } finally {
      // The database is closed on every outcome, including after an error response.
      db.close();
    }
  }

  /**
   * Resolves the context of the path, checks permission and runs the generator in a transaction.
   */
  private static void process(HttpServletRequest req, HttpServletResponse res, Database db, Service service,
      OutputType type, @Nullable String memberName, @Nullable String groupName, @Nullable String uriId) throws IOException {
    Transaction transaction = new Transaction(db);
    try {
      transaction.begin();
      Member member = memberName != null ? MemberRule.getMember(db, memberName) : null;
      Group group = groupName != null ? GroupRule.getGroup(db, groupName) : null;
      // Only 1 to 18 digits are looked up, so the value always fits a long (at most
      // 999,999,999,999,999,999); any other value is treated as unknown and gives 404.
      URI uri = uriId != null && uriId.matches("[0-9]{1,18}") ? DatabaseQuery.getURIById(db, Long.valueOf(uriId)) : null;
      // When several are unknown, the first in the order member, group, URI is reported.
      String unknown = memberName != null && member == null ? "member " + memberName
                     : groupName != null && group == null ? "group " + groupName
                     : uriId != null && uri == null ? "URI " + uriId : null;
      if (unknown != null) {
        transaction.abort();
        sendError(res, type, HttpServletResponse.SC_NOT_FOUND, null, "Unknown " + unknown);
        return;
      }

      GeneratorRequest request = new GeneratorRequest(req, db, transaction, member, group, uri);
      GeneratorResponse response = new GeneratorResponse(type);

      // The permission manager sends the error itself when the check fails
      PermissionCheck check = ((SingleCheck)service.generator).getPermissionCheck(request);
      Permissions perm = new Permissions();
      // On failure the manager has already written the response, so only the transaction is
      // aborted here.
      if (!PermissionManager.check(req, res, db, perm, check)) {
        transaction.abort();
        return;
      }
      Long memberId = perm.getMemberId();
      // When no member ID is known, the authenticated member stays null.
      if (memberId != null) request.setAuthenticatedMember(DatabaseQuery.getMemberById(db, memberId));

      service.generator.process(request, response);
      // The content is taken before the commit, so a failed JSON conversion aborts the transaction
      // instead of committing it.
      String content = response.getContent();
      // An error status set by the generator aborts the transaction, but the error document is
      // still sent with that status.
      if (response.isError()) transaction.abort();
      else transaction.commit();
      send(res, type, response.getStatus().code(), content);

    } catch (DatabaseException | IOException | RuntimeException ex) {
      // Any failure, including a runtime exception from the generator, aborts and answers 500
      // unless the response was already committed.
      LOGGER.error("Generator {} failed", service.generator.getClass().getName(), ex);
      transaction.abort();
      sendError(res, type, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, ex.getMessage());
    }
  }

  /**
   * Sends an error in the output type.
   */
  private static void sendError(HttpServletResponse res, OutputType type, int status, @Nullable ErrorID id, @Nullable String message) throws IOException {
    // Once the response is committed its status and headers can no longer change, so the error is
    // not sent.
    if (res.isCommitted()) return;
    send(res, type, status, GeneratorResponse.error(type, id, message));
  }

  /**
   * Sends the content in the output type.
   */
  private static void send(HttpServletResponse res, OutputType type, int status, String content) throws IOException {
    res.setStatus(status);
    // The encoding is set before getWriter, as the servlet API ignores it once the writer has been
    // obtained.
    res.setCharacterEncoding("utf-8");
    res.setContentType(type == OutputType.JSON ? "application/json" : "application/xml");
    res.getWriter().write(content);
    res.getWriter().flush();
  }

  /**
   * Loads the service map.
   *
   * @param file the service map
   *
   * @return the services, a generator that cannot be created is left out
   *
   * @throws ServletException if the service map cannot be read
   */
  static List<Service> loadServices(File file) throws ServletException {
    List<Service> services = new ArrayList<>();
    NodeList entries;
    try {
      // Generator entries are found at any depth of the map, in document order.
      entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getElementsByTagName("generator");
    } catch (Exception ex) {
      throw new ServletException("Unable to read the service map " + file, ex);
    }
    for (int i = 0; i < entries.getLength(); i++) {
      Element entry = (Element)entries.item(i);
      String method = entry.getAttribute("method");
      String path = entry.getAttribute("path");
      String className = entry.getAttribute("class");
      try {
        // The class needs an accessible no-argument constructor.
        Object generator = Class.forName(className).getDeclaredConstructor().newInstance();
        if (!(generator instanceof Generator) || !(generator instanceof SingleCheck))
          throw new IllegalArgumentException(className + " is not a Generator with a SingleCheck");
        services.add(new Service(method, path, (Generator)generator));
      } catch (ReflectiveOperationException | RuntimeException ex) {
        LOGGER.error("Unable to load the generator {} for {} {}", className, method, path, ex);
      }
    }
    return services;
  }

  /**
   * A generator with the method and path that reach it.
   */
  static final class Service {

    private final String method;

    private final Pattern pattern;

    /** The names of the variables in the path, in order. */
    private final List<String> variables = new ArrayList<>();

    private final Generator generator;

    Service(String method, String path, Generator generator) {
      this.method = method;
      this.generator = generator;
      StringBuilder regex = new StringBuilder();
      // Only lowercase letters inside braces form a variable; "{Group}" stays literal text.
      Matcher m = Pattern.compile("\\{([a-z]+)\\}").matcher(path);
      int last = 0;
      while (m.find()) {
        // Each variable may appear at most once in a path.
        if (!VARIABLES.contains(m.group(1)) || this.variables.contains(m.group(1)))
          throw new IllegalArgumentException("Unknown or repeated variable " + m.group() + " in " + path);
        // Literal parts are quoted, so characters such as "." match only themselves; a variable
        // matches one segment without "/". "/members/{member}/groups" gives
        // \Q/members/\E([^/]+)\Q/groups\E.
        regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
        this.variables.add(m.group(1));
        last = m.end();
      }
      regex.append(Pattern.quote(path.substring(last)));
      // Used with matches, so the whole path must match and not just a prefix.
      this.pattern = Pattern.compile(regex.toString());
    }
  }

}
