/*
 * Declares the callbacks through which committed changes to memberships, members, groups,
 * projects, versions, workflows, comments, URIs, publications and group folders reach registered
 * listeners, plus a server start notice. Implementations join through
 * ChangesManager.registerListener, which ignores a listener already in the list, and
 * ChangesManager then calls each listener in registration order. Every change callback gets the
 * open Database and the batch, which is null for a single change. Content changes also pass the
 * groups they concern. Most deletions pass the id of the removed item rather than the item itself.
 */
package com.obvavik.base.changes;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Receives the changes made to the data, as they are committed.
 *
 * <p>The batch is the long process the change is part of, or null for a single change.
 */
public interface ChangesListener {

  // Memberships
  void createMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership);

  void modifyMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership);

  /**
   * Gets only the membership id and its group, with no MemberForGroup object.
   */
  void deleteMembership(Database db, @Nullable ChangesBatch batch, Long membershipid, Group group);

  // Members
  void createMember(Database db, @Nullable ChangesBatch batch, Member member);

  void modifyMember(Database db, @Nullable ChangesBatch batch, Member member);

  /**
   * Gets the removed member's id, username and email instead of a Member object.
   */
  void deleteMember(Database db, @Nullable ChangesBatch batch, Long memberid, String username, String email);

  // Groups
  void createGroup(Database db, @Nullable ChangesBatch batch, Group group);

  void modifyGroup(Database db, @Nullable ChangesBatch batch, Group group);

  void modifyGroupProperties(Database db, @Nullable ChangesBatch batch, Group group);

  void renameGroup(Database db, @Nullable ChangesBatch batch, Group group, String name);

  void archiveGroup(Database db, @Nullable ChangesBatch batch, Group group, String name);

  void deleteGroup(Database db, @Nullable ChangesBatch batch, Long groupid, String name);

  // Projects
  void createProject(Database db, @Nullable ChangesBatch batch, Group project);

  void modifyProject(Database db, @Nullable ChangesBatch batch, Group project);

  void renameProject(Database db, @Nullable ChangesBatch batch, Group project, String name);

  void archiveProject(Database db, @Nullable ChangesBatch batch, Group project, String name);

  void deleteProject(Database db, @Nullable ChangesBatch batch, Long projectid, String name);

  // Versions and workflows
  void createVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups);

  void archiveVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups);

  void createWorkflow(Database db, @Nullable ChangesBatch batch, XLink workflow, Collection<Group> groups);

  /**
   * The workflow is identified by rootxlinkid alone; no XLink is passed.
   */
  void deleteWorkflow(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups);

  // Comments
  void createComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  /**
   * Reached through ChangesManager.modifyComment, which counts the change in a non-null batch
   * before any listener runs. Because the listeners are iterated over a CopyOnWriteArrayList
   * snapshot, a listener registered during this call gets the next change, not this one.
   */
  void modifyComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  void archiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  void unarchiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  void deleteComment(Database db, @Nullable ChangesBatch batch, Long commentid, Collection<Group> groups);

  // URIs
  void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups);

  void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups);

  void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups);

  /**
   * docid may be null while path is non-null; deleteURL and deleteFolder take the same arguments.
   */
  void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups);

  void deleteURL(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups);

  void deleteFolder(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups);

  // Publications
  void createPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added);

  /**
   * Deleted URIs come only as ids in deletedUriids, while added, modified and removed carry URI
   * objects.
   */
  void modifyPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added,
      Collection<URI> modified, Collection<URI> removed, Collection<Long> deletedUriids);

  /**
   * Unlike most deletions, gets the Publication object itself, with the removed URIs.
   */
  void deletePublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> removed);

  // Group folders
  void createGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups);

  void modifyGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups);

  /**
   * Gets the group folder's id and path instead of a GroupURI.
   */
  void deleteGroupfolder(Database db, @Nullable ChangesBatch batch, Long guriid, String path, Collection<Group> groups);

  // Server
  void serverStart();

}
