package com.obvavik.base.oauth.core;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * An OAuth error response built from an {@link OAuthException}.
 */
public final class OAuthErrorResponse extends OAuthResponse {

  /**
   * The realm of the Bearer challenge sent with a 401.
   */
  private @Nullable String realm;

  public OAuthErrorResponse(int status) {
    super(status);
  }

  /**
   * Copies the error, its description, URI, state, scope and other parameters.
   */
  public OAuthErrorResponse error(OAuthException ex) {
    // setParameter leaves out null or empty values, so only the fields the exception carries
    // appear.
    setParameter(OAuthParameter.error.name(), ex.getError().name());
    setParameter(OAuthParameter.error_description.name(), ex.getDescription());
    setParameter(OAuthParameter.error_uri.name(), ex.getURI());
    setParameter(OAuthParameter.state.name(), ex.getState());
    setParameter(OAuthParameter.scope.name(), ex.getScope());
    // Extra parameters come last, but one named like a standard parameter replaces its value and
    // keeps its earlier position.
    for (Map.Entry<String, String> p : ex.getParameters().entrySet()) {
      setParameter(p.getKey(), p.getValue());
    }
    return this;
  }

  public OAuthErrorResponse setRealm(String realm) {
    this.realm = realm;
    return this;
  }

  @Override
  public void toJSONMessage(HttpServletResponse res) {
    // The header is set before the body is written, because headers cannot change once the
    // response is committed.
    challenge(res);
    super.toJSONMessage(res);
  }

  /**
   * Writes the parameters as the attributes of an <code>oauth-error</code> element.
   */
  public void toXMLMessage(HttpServletResponse res) {
    challenge(res);
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("oauth-error");
    for (Map.Entry<String, Object> p : this.parameters.entrySet()) {
      // Values are strings or numbers, written with toString.
      xml.attribute(p.getKey(), p.getValue().toString());
    }
    xml.closeElement();
    xml.flush();
    write(res, "application/xml", xml.toString());
  }

  /**
   * Adds the Bearer challenge (RFC 6750) to a 401 response when a realm is set.
   */
  private void challenge(HttpServletResponse res) {
    // Only a 401 with a realm gets the challenge; any other status sends no WWW-Authenticate from
    // here.
    if (this.realm != null && this.status == HttpServletResponse.SC_UNAUTHORIZED) {
      StringBuilder header = new StringBuilder("Bearer realm=\"").append(this.realm).append('"');
      Object error = this.parameters.get(OAuthParameter.error.name());
      // For example: Bearer realm="api", error="invalid_token".
      if (error != null) header.append(", error=\"").append(error).append('"');
      res.setHeader("WWW-Authenticate", header.toString());
    }
  }
}
