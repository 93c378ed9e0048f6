/*
 * Builds the layout context XML for a page into one XMLWriter, in fixed order: organisation UI
 * settings, global constants and the server message, then resolved host, context and analytics,
 * and finally the session block. The middle three need the SharedRequestContext that
 * UIBerliozServlet stores as a request attribute and are replaced by a comment when it is absent.
 * Failures in single parts of the context (group, labels, properties, URI) become XML comments
 * through writeErrorAsComment so the remaining parts are still written. Any other exception stops
 * the remaining output and its message is written as a comment.
 */
package com.obvavik.layout.ui;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.UIConfig;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.layout.ServerMessage;

import java.io.IOException;
import java.time.ZoneId;

import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.content.ContentGenerator;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the layout context information.
 *
 * <p>The following messages will be printed as a comment (if applicable):
 * <ul>
 *   <li>{@code "Context information is unavailable"}</li>
 *   <li>{@code "Member/permissions unavailable"}</li>
 *   <li>{@code "Unable to load [object]: [exception]"}</li>
 * </ul>
 */
public class LayoutContextInfo implements ContentGenerator {

  /**
   * Write the layout context information.
   *
   * @param req The Content Request
   * @param xml The XML Writer
   */
  @Override
  public void process(ContentRequest req, XMLWriter xml) {
    // Retrieve context
    SharedRequestContext context = (SharedRequestContext)req.getAttribute(UIBerliozServlet.CONTEXT_ATTRIBUTE);
    // Proceed with tag content
    try {
      // These three depend only on global state, so they are written whether or not a request
      // context exists.
      writeOrganization(xml);
      writeConstants(xml);
      writeServerMessage(xml);
      // The cast above yields null when the servlet did not set the attribute.
      if (context != null) {
        // Resolved host
        writeResolvedHost(xml, context);
        // Context
        writeContext(xml, context);
        // Analytics
        writeAnalytics(xml, req, context);
      } else
        xml.writeComment("Context information is unavailable");
      // Session
      writeSession(xml, req, context);
    } catch (Exception ex) {
      try {
        // Runs of hyphens become an em dash because "--" is not allowed inside an XML comment.
        xml.writeComment(ex.getMessage().replaceAll("--+",  "—"));
      } catch (Exception ex2) {
        // Only reached when writing the comment itself fails, so the error is at least logged.
        LOGGER.error("Unable to generate Layout context info", ex2);
      }
    }
  }

  private void writeOrganization(XMLWriter xml) throws IOException {
    // Retrieve organization
    OrganizationManager organizationManager = OrganizationManager.instance();
    // The UI config supplies both the theme and the raw header XML written below.
    UIConfig config = organizationManager.getUIConfig();
    // Enclosing tag
    xml.openElement("ui", true);
    // The disabled and error flags are only written when true, never as "false".
    if (organizationManager.isDisabled()) xml.attribute("disabled", "true");
    if (organizationManager.hasError()) xml.attribute("error", "true");
    // Default theme
    xml.openElement("style", true);
    xml.attribute("theme", config.getTheme().toString());
    xml.closeElement();
    // Default portal link
    IdentityConfig.Portal portal = SecurityUtils.getIdentityConfig().getPortal();
    // The portal element is optional; its display value is the lowercased enum name.
    if (portal != null) {
      xml.openElement("portal", true);
      xml.attribute("href", portal.getHref());
      xml.attribute("title", portal.getTitle());
      xml.attribute("display", portal.getDisplay().name().toLowerCase());
      xml.closeElement();
    }
    // Content
    xml.writeXML(config.getHeaderXML());
    // Closes the ui element after the header XML has been written into it unescaped.
    xml.closeElement();
  }

  private void writeConstants(XMLWriter xml) throws IOException {
    xml.openElement("constants");
    // Api-port and publish-engine-url are omitted when unset, while the other settings are always
    // written, falling back to their defaults such as 10000000 for max-attachment-size.
    if (GlobalSettings.get("apiPort") != null)
      xml.attribute("api-port", GlobalSettings.get("apiPort"));
    xml.attribute("build-number", Settings.getObvaVikVersion());
    xml.attribute("document-port", Settings.getDocumentPort());
    xml.attribute("document-scheme", Settings.getDocumentScheme());
    xml.attribute("email-domain", GlobalSettings.get("emailDomain"));
    xml.attribute("email-sender-domain", GlobalSettings.get("emailSenderDomain"));
    xml.attribute("global-template", GlobalSettings.getGlobalTemplate(""));
    xml.attribute("index-version", String.valueOf(Settings.CURRENT_INDEX_VERSION));
    xml.attribute("license-expires", GlobalSettings.getString("licenseExpires", ""));
    xml.attribute("manager-disable", GlobalSettings.getString("managerDisable", ""));
    xml.attribute("max-attachment-size", GlobalSettings.getInt("maxAttachmentSize", 10000000));
    xml.attribute("max-version-notifications", GlobalSettings.getInt("maxVersionNotifications", 20));
    xml.attribute("max-workflow-notifications", GlobalSettings.getInt("maxWorkflowNotifications", 20));
    if (GlobalSettings.get("publishEngineUrl") != null)
      xml.attribute("publish-engine-url", GlobalSettings.get("publishEngineUrl"));
    xml.attribute("site-prefix", GlobalSettings.getSitePrefix());
    xml.attribute("website-address", GlobalSettings.get("webSiteAddress"));
    xml.attribute("website-port", GlobalSettings.get("webSitePort"));
    xml.attribute("website-scheme", GlobalSettings.get("webSiteScheme"));
    xml.attribute("default-minimal", String.valueOf(GlobalSettings.getBoolean("defaultMinimalUI", false)));
    xml.closeElement();
  }

  private void writeServerMessage(XMLWriter xml) throws IOException {
    ServerMessage serverMessage = ServerMessage.get();
    // Write the message only if it exists
    if (serverMessage.hasMessage()) {
      serverMessage.toXML(xml);
    }
  }

  private void writeResolvedHost(XMLWriter xml, SharedRequestContext context) throws IOException {
    xml.element("resolved-host", context.getResolvedHost());
  }

  private void writeContext(XMLWriter xml, SharedRequestContext context) throws IOException {
    xml.openElement("context");
    // Error reporting
    xml.attribute("error-reporting", Boolean.toString(isErrorReportingEnabled(context)));
    // Admin & AI
    xml.attribute("administration-enabled", Boolean.toString(context.isAdministrationEnabled()));
    // The server timezone below is only added for a signed-in self member.
    xml.attribute("ai-enabled", Boolean.toString(context.isAIEnabled()));
    // Timezone
    if (context.getSelfMember() != null)
      xml.attribute("server-timezone", ZoneId.systemDefault().getId());
    // Member, group and URI go through this printer; it is flushed at the end and before every
    // error comment so the pieces come out in call order.
    UniversalPrinter printer = new UniversalPrinter(new XMLOutputPrinter(xml));
    // Member
    Member member = context.getMember();
    if (member != null)
      printer.writeMember(member);
    // Group
    Group group = context.getGroup();
    if (group != null) {
      try {
        // Catching here means a group failure still lets labels, properties and URI be written.
        printer.writeGroup(group, true, true, false, context.getDatabase());
        // The defaulthost element is only added when the emailDomain setting is exactly "pshosts".
        if ("pshosts".equals(GlobalSettings.get("emailDomain"))) {
          // Default host
          String defaultHost = getDefaultHost(group);
          if (defaultHost != null) xml.element("defaulthost", defaultHost);
        }
      } catch (Exception ex) {
        writeErrorAsComment(printer, xml, ex, "group");
      }
      try {
        LabelConfig config = LabelConfigManager.getLabelConfig(group);
        config.toXML(xml);
      } catch (Exception ex) {
        writeErrorAsComment(printer, xml, ex, "labels");
      }
    }
    // Properties
    try {
      // This runs even when there is no group; any failure becomes a "group properties" comment.
      GroupProperties.print(group, context.getDatabase(), printer);
    } catch (Exception ex) {
      writeErrorAsComment(printer, xml, ex, "group properties");
    }
    // URI
    URI uri = context.getURI();
    if (uri != null) {
      try {
        printer.writeURI(uri, true, context.getDatabase());
      } catch (Exception ex) {
        writeErrorAsComment(printer, xml, ex, "uri");
      }
    }
    // The printer must be flushed before the context element is closed, or its output could land
    // outside it.
    printer.flush();
    xml.closeElement();
  }

  private void writeSession(XMLWriter xml, ContentRequest req, @Nullable SharedRequestContext context) throws IOException {
    // Session + CSRF + Challenge
    HttpSession session = req.getSession();
    // The CSRF token is fetched before the null check, so csrf-token is written even without a
    // session.
    String token = CSRF.getAntiCSRFToken(session);
    xml.openElement("session");
    if (session != null) {
      xml.attribute("id", session.getId());
      // A stored challenge leads to writing the ps-authenticator attribute as well, so both are
      // expected to be set together.
      if (session.getAttribute("ps-challenge") != null) {
        xml.attribute("authenticator", session.getAttribute("ps-authenticator").toString());
        xml.attribute("challenge", session.getAttribute("ps-challenge").toString());
      }
    }
    xml.attribute("csrf-token", token);
    if (context != null) {
      // Member (full)
      Member self = context.getSelfMember();
      if (self != null) {
        IdentityConfig config = SecurityUtils.getIdentityConfig();
        boolean isExternal = config.allowsIDTokenForEmail(self.getEmail());
        // A member whose email allows ID tokens but not passwords gets both external and
        // external-only.
        boolean isExternalOnly = !config.allowsPasswordForEmail(self.getEmail());
        if(isExternalOnly){
          xml.attribute("external-only","true");
        }
        if(isExternal){
          xml.attribute("external","true");
        }

        UniversalPrinter printer = new UniversalPrinter(new XMLOutputPrinter(xml));
        // The admin flag of the signed-in member is passed as the last argument of writeMember.
        boolean isAdmin = context.isSelfAdmin();
        printer.writeMember(
            self,
            true, // with root groups
            true, // with other groups
            "member",
            null,
            isAdmin);
        printer.flush();
      }
      // Permissions
      Permissions permissions = context.getPermissions();
      // Each permission set is written only when present, under its own tag name.
      if (permissions != null) writePermissions(xml, permissions, "permissions");
      // Group Permissions
      Permissions groupPermissions = context.getGroupPermissions();
      if (groupPermissions != null) writePermissions(xml, groupPermissions, "group-permissions");
    } else {
      xml.writeComment("Member/permissions unavailable");
    }
    xml.closeElement();
  }

  /**
   * Only granted permissions appear, each as an attribute set to "true"; a denied permission is
   * simply absent.
   */
  private static void writePermissions(XMLWriter xml, Permissions permissions, String tagName) throws IOException {
    // Enclosing node
    xml.openElement(tagName);
    // All permissions
    if (permissions.getAddEditXLinks()) xml.attribute("add-edit-xlinks", "true");
    if (permissions.getAddWorkflowXLinks()) xml.attribute("add-workflow-xlinks", "true");
    if (permissions.getAddURLs()) xml.attribute("add-urls", "true");
    if (permissions.getAddXLinks()) xml.attribute("add-xlinks", "true");
    if (permissions.getAdminDatabase()) xml.attribute("admin-database", "true");
    if (permissions.getAdminSystem()) xml.attribute("admin-system", "true");
    if (permissions.getApproveAllXLinks()) xml.attribute("approve-all-xlinks", "true");
    if (permissions.getArchiveAllXLinks()) xml.attribute("archive-all-xlinks", "true");
    if (permissions.getArchiveGroup()) xml.attribute("archive-group", "true");
    if (permissions.getArchiveURI()) xml.attribute("archive-uri", "true");
    if (permissions.getArchiveXLinks()) xml.attribute("archive-xlinks", "true");
    if (permissions.getAssignAllXLinks()) xml.attribute("assign-all-xlinks", "true");
    if (permissions.getConfigProject()) xml.attribute("config-project", "true");
    if (permissions.getDeleteAllXLinks()) xml.attribute("delete-all-xlinks", "true");
    if (permissions.getDeleteGroup()) xml.attribute("delete-group", "true");
    if (permissions.getDeleteURI()) xml.attribute("delete-uri", "true");
    if (permissions.getDeleteXLinks()) xml.attribute("delete-xlinks", "true");
    if (permissions.getEditAllXLinks()) xml.attribute("edit-all-xlinks", "true");
    if (permissions.getEditAllURLs()) xml.attribute("edit-all-urls", "true");
    if (permissions.getEditGroup()) xml.attribute("edit-group", "true");
    if (permissions.getEditURI()) xml.attribute("edit-uri", "true");
    if (permissions.getEditXLinks()) xml.attribute("edit-xlinks", "true");
    if (permissions.getSetGroups()) xml.attribute("set-groups", "true");
    if (permissions.getViewGroup()) xml.attribute("view-group", "true");
    if (permissions.getViewMembers()) xml.attribute("view-members", "true");
    if (permissions.getViewURI()) xml.attribute("view-uri", "true");
    // Close node
    xml.closeElement();
  }

  private void writeAnalytics(XMLWriter xml, ContentRequest req, SharedRequestContext context) throws IOException {
    // A ps-reload parameter of "true" forces analytics.xml to be read again instead of using the
    // cached copy.
    boolean reload = "true".equals(req.getParameter("ps-reload"));
    LayoutAnalytics analytics = LayoutAnalytics.get(context.getServletContext(), reload);
    // A missing analytics.xml gives the empty object, so nothing is written; read or validation
    // errors still produce a comment.
    if (analytics.hasContent()) {
      analytics.toXML(xml);
    }
  }

  /**
   * Handle errors by replacing the error by a comment containing the error message.
   *
   * @param printer UniversalPrinter object
   * @param xml XMLWriter object
   * @param ex Exception object
   * @param object Object name
   *
   * @throws IOException If the XML cannot be written
   */
  public void writeErrorAsComment(UniversalPrinter printer, XMLWriter xml, Exception ex, String object) throws IOException {
    LOGGER.warn("Unable to load {}", object, ex);
    // For example object "uri" with message "bad -- id" gives "Unable to load uri: bad — id"; a
    // null message falls back to the exception class name.
    String message = "Unable to load "+object+": "+(ex.getMessage() != null ? ex.getMessage().replaceAll("--+",  "—") : ex.getClass().getSimpleName());
    // Flushing first places any pending printer output before the comment.
    printer.flush();
    xml.writeComment(message);
  }

  /**
   * Determines if error reporting is enabled.
   *
   * @param context The shared request context
   * @return {@code true} if error reporting is enabled; {@code false} otherwise.
   *
   * @throws IOException If an I/O error occurs
   */
  private static boolean isErrorReportingEnabled(SharedRequestContext context) throws IOException {
    // Disabled emails turn error reporting off without touching the database.
    if (Emails.areDisabled()) {
      return false;
    }
    try {
      // Reporting is on only when the group's errorReportAddress property is accepted as an
      // address; a database error turns it off.
      String errorReportAddress = GroupProperties.get(context.getDatabase(), context.getGroup()).getProperty("errorReportAddress");
      return Emails.isAddress(errorReportAddress);
    } catch (DatabaseException ex) {
      return false;
    }
  }

  /**
   * Returns the default host for the group.
   *
   * @param group The group for which to retrieve the default host
   *
   * @return The default host or {@code null} if not specified
   */
  private static @Nullable String getDefaultHost(Group group) {
    try {
      // Retrieve the first GroupURI based on the default rule for GroupURI
      GroupURI gu = GroupURIRule.getDefaultGroupURI(group);
      // No default group URI, or one without a host, both give null.
      if (gu == null) return null;
      return gu.getHost() == null ? null : gu.getHost().getName();
    } catch (GetCollectionException ex) {
      // Only the group name is logged; the exception itself is not passed on.
      LOGGER.warn("Failed to load defaulthost for group {}", group.getName());
      return null;
    }
  }

  /**
   * One logger shared by the instance methods and the static helpers.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LayoutContextInfo.class);

}
