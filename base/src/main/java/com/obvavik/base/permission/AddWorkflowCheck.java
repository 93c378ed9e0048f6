package com.obvavik.base.permission;

import com.obvavik.base.GroupProperties;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Checks workflow permission and, when statuses are given, that each is allowed for the user's
 * role in the group properties.
 */
public final class AddWorkflowCheck extends PermissionCheck {

  /**
   * List of status names
   */
  private final List<String> statuses = new ArrayList<>();

  // Contructors +
  /**
   * Creates a permission for a user to create a first version of a document.
   *
   * @param group The project
   * @param uri The URI of the document
   */
  public AddWorkflowCheck(@Nullable Group group, @Nullable URI uri) {
    this.grp = group;
    this.uri = uri;
  }

  /**
   * Creates a permission for a user to add a new version to a document with these statuses.
   *
   * @param group The project
   * @param uri The URI of the document
   * @param statuses The status names of the previous and current version. Usually the same.
   */
  public AddWorkflowCheck(Group group, URI uri, @Nullable List<String> statuses) {
    this.grp = group;
    this.uri = uri;
    // A null list leaves statuses empty, so hasAccess then only checks the simple flag.
    if (statuses != null) this.statuses.addAll(statuses);
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {

    // Check simple flag
    if (!perm.getAddWorkflowXLinks()) return false;

    // Check we have a status
    if (this.statuses.isEmpty()) return true;

    // Get configured workflows
    Properties groupProperties;
    try {
      // Any failure reading group properties denies access.
      groupProperties = GroupProperties.get(db, this.grp);
    } catch (QueryFailedException | IOException e) {
      return false;
    }

    // Check status against allowed groups
    String propertyName = getPropertyName(perm);
    // A missing property gives an empty string, which splits to one empty entry, so no real status
    // matches and access is denied.
    String propertyValue = groupProperties.getProperty(propertyName, "");
    // Entries are compared exactly, so spaces around commas in the property stop a status from
    // matching.
    List<String> allowedStatuses = Arrays.asList(propertyValue.split(","));
    for (String s : this.statuses) {
      if (!allowedStatuses.contains(s)) return false;
    }
    return true;
  }

  /**
   * @param perm The permissions of the user
   * @return The name of the group property listing the statuses allowed for the user's role
   */
  private String getPropertyName(Permissions perm) {
    // Order matters: the highest role flag the user has decides which property is read.
    if (perm.getApproveAllXLinks()) return "documentStatusApprover";
    if (perm.getEditAllXLinks()) return "documentStatusManager";
    if (perm.getSetGroups()) return "documentStatusContributor";
    return "documentStatusReviewer";
  }
}
