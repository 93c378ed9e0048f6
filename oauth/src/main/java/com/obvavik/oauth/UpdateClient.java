/*
 * Applies a partial update to an existing OAuth client and then prints the modified client.
 * process loads the client and refuses callers who are neither administrators nor the client's
 * owning member. It reads each parameter, defaulting the name and grant type to the current
 * values. It then checks the webhook secret, name, new owner, grant type, URIs, identifier and
 * scope in turn, returning an error at the first failure. Finally it sets the fields, moves the
 * CORS origin when the client URI changes and prints the client.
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
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.Scope;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This generator updates a client.
 */
@Requires(database = true, member = true, parameters = "client")
@Output(types= {OutputType.XML, OutputType.JSON})
public final class UpdateClient implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Reassigning the owner or changing the identifier needs the manage permission. Any other edit
    // needs only view rights on the request's member.
    if (req.getParameter(StandardParameters.member) != null || req.getParameter(StandardParameters.identifier) != null) {
      return new ManageOAuthCheck(req.getHttpServletRequest());
    }
    return new ViewOAuthMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // Get the client
    String clientId = req.getParameter(StandardParameters.client);
    Database db = req.getDatabase();

    // Make sure the client exists
    assert clientId != null;
    Client client = OAuthQuery.getClient(db, clientId);
    if (client == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Invalid client ID");
      return;
    }

    // Check the member is allowed to modify the client
    if (!MemberRule.isAdministrator(db, req.getAuthenticatedMember())
        && (client.getMember() == null || !req.getMember().getId().equals(client.getMember().getId()))) {
      // Reached when the caller is not an administrator and the client has no owner or a different
      // owner, so only an administrator can change an ownerless client.
      res.setError(GeneratorStatus.FORBIDDEN, "The client is not owned by this member.");
      return;
    }

    // Get parameters
    String name         = req.getParameter(StandardParameters.name, client.getName());
    String identifier   = req.getParameter(StandardParameters.identifier);
    String redirectURI  = req.getParameter(StandardParameters.redirect_uri);
    String clientURI    = req.getParameter(StandardParameters.client_uri);
    String description  = req.getParameter(StandardParameters.description);
    String grantType    = req.getParameter(StandardParameters.grant_type, client.getGrantType().toString());
    String scope        = req.getParameter(StandardParameters.scope);
    String member       = req.getParameter(StandardParameters.member);
    String app          = req.getParameter(StandardParameters.app);
    String webhookSecret = req.getParameter(StandardParameters.webhook_secret);

    // Check the webhook secret
    if (!Strings.isEmpty(webhookSecret)) {
      // Only a non-empty secret is length-checked, with 24 to 64 characters allowed inclusive, so
      // a secret of 23 or 65 characters is rejected.
      if (webhookSecret.length() < 24 || webhookSecret.length() > 64) {
        res.setError(GeneratorStatus.BAD_REQUEST, "The webhook-secret must be at least 24 characters and not more than 64");
        return;
      }
    }
    // Re-use the same value
    if (webhookSecret == null) {
      // Three cases follow. An absent secret keeps the stored one, an empty string is turned into
      // null, and a valid value replaces the stored one.
      webhookSecret = client.getWebhookSecret();
    }
    // Empty
    if (webhookSecret != null && webhookSecret.isEmpty()) {
      webhookSecret = null;
    }

    // Look for existing clients with the same name
    if (!Strings.isEmpty(name)) {
      // A name match on this same client is allowed, so sending back the current name passes.
      Client c = OAuthQuery.getClientByName(db, name);
      if (c != null && !c.getId().equals(client.getId())) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Name already in use");
        return;
      }
    }

    // Limit check.
    if (!Strings.isEmpty(member)) {
      Member mem = MemberRule.getMember(req.getDatabase(), member);
      if (mem == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid member");
        return;
      } else {
        // Only check if the member has actually changed
        if (client.getMember() == null || !mem.getId().equals(client.getMember().getId())) {
          // The count limit applies only when ownership moves to a different member; naming the
          // current owner again skips it. A member who already holds MAX_MEMBER_CLIENTS clients
          // cannot receive another.
          List<Client> clients = OAuthQuery.listClientsByMemberID(db, mem.getId());
          if (clients.size() >= CreateClient.MAX_MEMBER_CLIENTS) {
            res.setError(GeneratorStatus.BAD_REQUEST, "Maximum number of clients for this member has been reached");
            return;
          }
        }
      }
      client.setMember(mem);
    }

    // Grant type
    GrantType grant;
    try {
      // valueOf needs the exact name of an enum constant, so any difference in case or spelling
      // gives BAD_REQUEST.
      grant = GrantType.valueOf(grantType);
    } catch (IllegalArgumentException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid grant type");
      return;
    }

    long accessTokenMaxAge =  req.getParameter(StandardParameters.access_token_max_age, client.getAccessTokenMaxAge(TimeUnit.SECONDS));
    // Only the authorization_code and password grants keep a refresh token age. For any other
    // grant it is 0, so switching a client to another grant resets its refresh age.
    long refreshTokenMaxAge = 0;
    if (grant == GrantType.authorization_code ||
        grant == GrantType.password) {
      refreshTokenMaxAge =  req.getParameter(StandardParameters.refresh_token_max_age, client.getRefreshTokenMaxAge(TimeUnit.SECONDS));
    }

    // Check Client URL
    if (clientURI != null && !clientURI.isEmpty()) {
      try {
        // The URI is built only to test its syntax and is then discarded; an empty string skips
        // the test.
        new URI(clientURI);
      } catch (URISyntaxException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Malformed client URI");
        return;
      }
    }

    // Check redirect URL
    if (redirectURI != null && !redirectURI.isEmpty()) {
      try {
        new URI(redirectURI);
      } catch (URISyntaxException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Malformed redirect URI");
        return;
      }
    }

    // Confidential if the redirect URL, new or kept, starts with https
    String redirect = redirectURI != null ? redirectURI : client.getRedirectURI();
    // The flag is recomputed on every update. An update that changes only the name still resets it
    // from the stored redirect URI.
    boolean confidential = redirect != null && redirect.startsWith("https://");
    // Captured before setClientURI below so that the old origin can still be removed from CORS.
    String previousClientURI = client.getClientURI();

    // Checks for client identifier
    if (!Strings.isEmpty(identifier) && !identifier.equalsIgnoreCase(client.getIdentifier())) {
      // These checks run only when the identifier differs from the current one ignoring case. A
      // change in case alone skips them and is not applied.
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

    // Set all the fields
    client.setName(name);
    if (redirectURI != null) {
      client.setRedirectURI(redirectURI);
    }
    if (clientURI != null) {
      client.setClientURI(clientURI);
    }
    client.setAccessTokenMaxAge(accessTokenMaxAge, TimeUnit.SECONDS);
    // Both ages are stored in seconds. refreshTokenMaxAge is 0 here unless the grant allows a
    // refresh token.
    client.setRefreshTokenMaxAge(refreshTokenMaxAge, TimeUnit.SECONDS);
    client.setConfidential(confidential);
    if (description != null) {
      client.setDescription(description);
    }
    client.setGrant(grant);
    if (scope != null) {
      // The scope string is parsed into Scope values, and any UNKNOWN value is rejected before the
      // 255-character length test. The raw string, not the parsed set, is what gets stored.
      Set<Scope> scopes = Scope.fromDelimitedString(scope);
      if (scopes.contains(Scope.UNKNOWN)) {
        res.setError(GeneratorStatus.BAD_REQUEST, "One of the values in scope is not supported");
        return;
      } else if (scope.length() > 255) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Scope must be less than 256 characters");
        return;
      }
      client.setScope(scope);
    }

    // Security...
    // Remove old URL and add new one, once the update can no longer fail
    if (clientURI != null && !Objects.equals(previousClientURI, clientURI)) {
      CORS.removeOrigin(previousClientURI);
      CORS.addOrigin(clientURI);
    }
    if (app != null) {
      client.setAppName(app);
    }
    // Always written, so the null produced from an empty parameter clears the stored secret.
    client.setWebhookSecret(webhookSecret);
    client.setDateModified(new Date());

    // Check if we should leave the secret as is.
    String secret = req.getNonEmptyParameter(StandardParameters.client_secret);
    // An absent or empty client_secret leaves the current secret unchanged; any other value
    // replaces it through setActualSecret.
    if (secret == null || secret.isEmpty()) {
      // Leave as is
    } else {
      client.setActualSecret(secret);
    }

    // Return the results
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("client-modification");
    out.writeClient(client);
    out.endObject();
    out.flush();
  }

}
