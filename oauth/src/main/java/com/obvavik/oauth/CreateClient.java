/*
 * Registers a new OAuth client for a member and returns the client together with its secret, as
 * XML or JSON. It resolves the owning member, enforces the per-member and server-wide client caps,
 * and rejects duplicate names and identifiers. It then checks the redirect URI, grant type, scope
 * and webhook secret, fills the Client and inserts it. Each failed check sets an error and returns
 * before client.insert, so insert runs only once every check has passed. After the insert, the
 * client URI is added to the allowed CORS origins.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.CORS;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.Scope;
import com.obvavik.oauth.util.MemberErrorID;
import com.obvavik.oauth.util.Members;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Creates a new client
 *
 * Parameters:
 * - name Name of the client
 * - app (optional) The name of the base app this is an OAuth client for
 * - identifier (optional) Identifier of the client
 * - redirect-uri (optional) URI for redirects
 * - client-uri (optional) URI for the client
 * - webhook-secret An optional secret token for securing the webhook.
 * - member Real member to belong to, defaults to current member
 * - description Description of client application
 *
 */
@Requires(database=true, member=true, parameters="name")
@Output(types={OutputType.XML, OutputType.JSON})
public final class CreateClient implements Generator, SingleCheck {

  // Cap on the clients a non-administrator member may own: a member who already has 10 is refused
  // an eleventh. Administrators skip this cap.
  public static final int MAX_MEMBER_CLIENTS = 10;
  // Cap on clients across the whole server, applied to every member including administrators.
  public static final int MAX_SERVER_CLIENTS = 1000;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Creating a client for oneself (neither member nor identifier given) needs only
    // ViewOAuthMemberCheck; naming another member or fixing an identifier needs ManageOAuthCheck.
    if (req.getParameter(StandardParameters.member) == null &&
        req.getParameter(StandardParameters.identifier) == null)
      return new ViewOAuthMemberCheck(req.getMember());
    else
      return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String name = req.getParameter(StandardParameters.name);
    String identifier = req.getParameter(StandardParameters.identifier);

    Database db = req.getDatabase();

    // Get member
    Member member = Members.getMember(req);
    // Null means no member could be resolved from the request.
    if (member == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    // Check the maximum number of clients for a member
    if (!MemberRule.isAdministrator(db, member)) {
      List<Client> clients = OAuthQuery.listClientsByMemberID(db, member.getId());
      // The test is >=, so a member who already holds exactly MAX_MEMBER_CLIENTS is refused.
      if (clients.size() >= MAX_MEMBER_CLIENTS) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Maximum number of clients for this member has been reached.");
        return;
      }
    }

    if (OAuthQuery.getClientCount(db) >= MAX_SERVER_CLIENTS) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Maximum number of clients for server has been reached.");
      return;
    }

    // Check for existing client first
    assert name != null;
    // Names must be unique, and this is checked before any client object is built.
    Client client = OAuthQuery.getClientByName(db, name);
    if (client != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Client already exists");
      return;
    }

    // Create
    client = Client.create(db);
    client.setName(name);
    // Only a non-empty identifier is checked, first for uniqueness and then for format; without
    // one, no identifier is set here.
    if (!Strings.isEmpty(identifier)) {
      if (OAuthQuery.getClientByIdentifier(db, identifier) != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Client already exists");
        return;
      }
      if (!Client.isValidIdentifier(identifier)) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Identifier must be a 16 digit hexadecimal number");
        return;
      }
      client.setIdentifier(identifier);
    }

    // If the redirect uri is invalid reject
    String redirectURI = req.getParameter(StandardParameters.redirect_uri);
    URI uri = null;
    // An empty redirect-uri is treated as absent, so uri stays null and the default client URI
    // below becomes the empty string.
    if (redirectURI != null && !redirectURI.isEmpty()) {
      try {
        uri = new URI(redirectURI);
      } catch(URISyntaxException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Malformed redirect uri");
        return;
      }
      client.setRedirectURI(redirectURI);
    }

    // Set client URI
    client.setClientURI(req.getParameter(StandardParameters.client_uri, uri != null ? uri.getScheme() + "://" + uri.getAuthority() : ""));

    // Set OAuth specifics LAST (as they may throw an exception)
    String grantType = req.getParameter(StandardParameters.grant_type, GrantType.authorization_code.name());
    GrantType grant;
    try {
      // valueOf needs the exact enum constant name, so a different case or spelling gives Invalid
      // grant type; an absent parameter defaults to authorization_code.
      grant = GrantType.valueOf(grantType);
    } catch(IllegalArgumentException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid grant type");
      return;
    }
    client.setGrant(grant);

    // Secret, access and refresh tokens
    String secret = req.getParameter(StandardParameters.client_secret, Passwords.randomBytes(16, BinaryFormat.BASE_64_URL));
    // If the parameter is set to empty string then don't set a secret
    if (!secret.isEmpty())
      client.setActualSecret(secret);

    // The lifetime is in seconds and defaults to Client.DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS.
    long tokenMaxAge = req.getParameter(StandardParameters.access_token_max_age, Client.DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS);
    long refreshPeriod = 0;
    // Only the authorization_code and password grants get a refresh token lifetime; for any other
    // grant it stays 0 and refresh-token-max-age is ignored.
    if (grant == GrantType.authorization_code|| grant == GrantType.password)
      refreshPeriod = req.getParameter(StandardParameters.refresh_token_max_age, Client.DEFAULT_REFRESH_TOKEN_MAX_AGE_SECONDS);

    client.setAccessTokenMaxAge(tokenMaxAge, TimeUnit.SECONDS);
    client.setRefreshTokenMaxAge(refreshPeriod, TimeUnit.SECONDS);

    // Set scope
    String scope = req.getParameter(StandardParameters.scope);
    // A blank or missing scope becomes "all".
    if (scope == null || scope.trim().isEmpty())
      scope = "all";

    Set<Scope> scopes = Scope.fromDelimitedString(scope);
    // A single entry that Scope parses as UNKNOWN rejects the whole scope list.
    if (scopes.contains(Scope.UNKNOWN)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "One of the values in scope is not supported");
      return;
    }
    // The limit applies to the raw delimited string, delimiters included: 255 characters pass, 256
    // are refused.
    if (scope.length() > 255) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Scope must be less than 256 characters");
      return;
    }

    String webhookSecret = req.getParameter(StandardParameters.webhook_secret, "");
    // An empty webhook secret means none; otherwise the length must be 24 to 64 inclusive, so 23
    // is refused and 64 accepted.
    if (!webhookSecret.isEmpty() && (webhookSecret.length() < 24 || webhookSecret.length() > 64)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The webhook-secret must be at least 24 characters and not more than 64");
      return;
    }

    client.setScope(scope);

    // Normal settings
    client.setRequiresConsent(false);
    client.setConfidential(redirectURI != null && redirectURI.startsWith("https://"));

    // Custom settings
    client.setDescription(req.getParameter(StandardParameters.description));
    client.setAppName(req.getParameter(StandardParameters.app));
    client.setWebhookSecret(webhookSecret);
    client.setMember(member);
    // The insert runs only after every field is set, so the stored client is complete.
    client.insert(db);

    // The client URI becomes an allowed CORS origin; DeleteClient removes it again.
    CORS.addOrigin(client.getClientURI());

    // Return the secret in the response
    res.setStatus(GeneratorStatus.CREATED);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("client-registration");
    // The plain secret is written into the response here. When client-secret was sent as an empty
    // string, this field is empty and no secret was stored.
    out.field("secret", secret);
    out.writeClient(client);
    out.endObject();
    out.flush();
  }
}
