package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

public final class DatabaseQuery {

	public static long profiling = GlobalSettings.getLong("profiling", 5000L);

	public static List<Discussion> getDiscussionsByFilterParams(Database db, int page, int pagesize,
			@Nullable Collection<Group> groups, @Nullable Collection<String> paths, @Nullable String contenttitle,
			@Nullable String type, @Nullable Collection<String> types, @Nullable Member author,
			@Nullable Member assignedto, @Nullable Date createdafter, @Nullable Date createdbefore,
			@Nullable Collection<String> labels, boolean general) throws QueryFailedException {

		// With no groups the query is never built or run, and the caller gets an empty list, so a
		// missing group filter can never widen the search to every group.
		if (groups == null || groups.isEmpty()) {
			// User should be member of at least one group
			return new ArrayList<>();
		}

		long before = System.currentTimeMillis();
		Query q = null;
		try {
			Map<String, Object> params = new HashMap<>();
			String dbtype = getDatabaseType();
			// On MySQL the Comment join carries a hint to skip Accepted_idx. Other database types
			// get no hint because the syntax is MySQL-only.
			String commentHint = "mysql".equalsIgnoreCase(dbtype) ? " IGNORE INDEX (Accepted_idx)" : "";

			String join = " INNER JOIN";
			String includeURITable = "";
			// This condition must stay identical to the one at line 156. The WHERE clauses added
			// there refer to the LFX and U aliases, which exist only when this join is added.
			if ((paths != null && !paths.isEmpty()) || !general) {
				// Join with URI table because we filter on path/service
				includeURITable = join + " LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XFX.ReplyToID" + join
						+ " LOCATOR L ON L.LocatorID = LFX.LocatorID" + join + " URI U ON U.URIID = L.URIID";
			}

			StringBuilder qs = new StringBuilder();
			// One row per thread root. Root is the replied-to XLINK and Comment is any reply in
			// it, so DISTINCT collapses threads that have several matching replies.
			qs.append("SELECT DISTINCT Root.XLinkID AS ThreadID, Root.ThreadEndXLinkID  ");
			qs.append("FROM XLINK Root   ");
			qs.append(" INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyToID = Root.XLinkID   ");
			qs.append(" INNER JOIN XLINK Comment" + commentHint + " ON Comment.XLinkID = XFX.ReplyID   ");
			qs.append(" INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID");
			qs.append(includeURITable);

			qs.append(" WHERE Root.ThreadEndXLinkID IS NOT NULL AND (");

			StringBuilder gs = new StringBuilder();
			Iterator<Group> grps = groups.iterator();
			while (grps.hasNext()) {
				Group group = grps.next();
				// Group IDs are appended as literals rather than bound. The clauses are joined
				// with OR, so a comment in any one of the groups qualifies.
				gs.append("GF.GroupID = ").append(group.getId());
				if (grps.hasNext())
					gs.append(" OR ");
			}
			qs.append(gs.toString());
			qs.append(")");

			// Only comments and file attachments
			qs.append("  AND (Comment.ContentRole = 'Comment' OR Comment.ContentRole = 'File Attachment')");
			qs.append("  AND Comment.Accepted='1'"); // never return moderated discussions
			if (types != null && !types.isEmpty()) {
				Iterator<String> typesIt = types.iterator();
				qs.append(" AND (");
				while (typesIt.hasNext()) {
					String t = typesIt.next();

					// An empty string in types selects comments with no type. It is matched with
					// IS NULL and adds no parameter.
					if (t.isEmpty())
						qs.append("Comment.Type IS NULL");
					else {
						String unique = unique("type", t);
						qs.append("Comment.Type = :").append(unique);
						params.put(unique, t);
					}

					if (typesIt.hasNext())
						qs.append(" OR ");
				}
				qs.append(")");
			}

			if (contenttitle != null) {
				// A doubled star stands for a literal star. "ab**" becomes "ab*\n", which does not
				// end with "*", so it matches exactly "ab*" once the newline is removed. "ab*"
				// ends with "*" and becomes a prefix match on "ab". The prefix is placed in CONCAT
				// without LIKE escaping.
				String ctitle = contenttitle.replace("**", "*\n"); // Handle wildcards
				// The parameter key is taken from the value before the trailing star and newline
				// are removed.
				String unique = unique("title", ctitle);
				if (ctitle.endsWith("*")) {
					ctitle = ctitle.substring(0, ctitle.length() - 1);
					qs.append(" AND Comment.ContentTitle LIKE CONCAT(:").append(unique).append(",'%')");
				} else {
					qs.append(" AND Comment.ContentTitle = :").append(unique);
				}
				ctitle = ctitle.replace("\n", ""); // Reset wildcards
				params.put(unique, ctitle);
			}

			if (type != null) {
				// Same star rules as the title filter, applied to the single type.
				String thetype = type.replace("**", "*\n"); // Handle wildcards
				String unique = unique("type", thetype);
				if (thetype.endsWith("*")) {
					thetype = thetype.substring(0, thetype.length() - 1);
					qs.append(" AND Comment.Type LIKE CONCAT(:").append(unique).append(",'%')");
				} else {
					qs.append(" AND Comment.Type = :").append(unique);
				}
				thetype = thetype.replace("\n", ""); // Reset wildcards
				params.put(unique, thetype);

			}
			if (author != null) {
				// Member IDs are numeric, so they are appended directly.
				qs.append(" AND Comment.MemberID = ").append(author.getId()); // No injection possible
			}
			if (assignedto != null) {
				qs.append(" AND Comment.AssignedToID = ").append(assignedto.getId()); // No injection possible
			}
			if (createdafter != null) {
				String unique = unique("createdafter", createdafter.toString());
				qs.append(" AND Comment.CreationDate > :").append(unique);
				params.put(unique, new Timestamp(createdafter.getTime()));
			}
			if (createdbefore != null) {
				String unique = unique("createdbefore", createdbefore.toString());
				qs.append(" AND Comment.CreationDate < :").append(unique);
				params.put(unique, new Timestamp(createdbefore.getTime()));
			}
			// Every label must be present, because the clauses are joined with AND. Each one
			// matches "label=NAME|" anywhere in Properties, with NAME escaped for LIKE.
			if (labels != null && !labels.isEmpty()) {
				Iterator<String> labelsIt = labels.iterator();
				qs.append(" AND (");
				while (labelsIt.hasNext()) {
					String label = labelsIt.next();
					// Matches the property label=LABEL followed by the separator
					String unique = unique("label", label);
					qs.append("Comment.Properties LIKE :").append(unique);
					if (labelsIt.hasNext())
						qs.append(" AND ");
					params.put(unique, "%label=" + escapeForLike(label) + "|%");
				}
				qs.append(")");
			}

			if ((paths != null && !paths.isEmpty()) || !general) {
				// Satisfy the join with URI
				qs.append(" AND LFX.Role IS NULL");

				// Paths under servletPrefix + "/com.obvavik.general/" are excluded by a literal
				// built from the setting.
				if (!general) {
					// Exclude comments on documents from .general
					qs.append(" AND U.Path NOT LIKE '" + GlobalSettings.get("servletPrefix")
							+ "/com.obvavik.general/%'");
				}

				if (paths != null && !paths.isEmpty()) {
					// limit to specific path(s)

					qs.append(" AND (");
					Iterator<String> pathsIt = paths.iterator();
					while (pathsIt.hasNext()) {
						// Convert the URI-encoded path to the database format
						String path = Rules.uriEncodedPathToDBPath(pathsIt.next()).toLowerCase();
						String unique = unique("path", path);
						if (path.endsWith("*")) {
							qs.append(lowerCaseSQL("U.Path") + " LIKE :").append(unique);
							params.put(unique, escapeForLike(path.substring(0, path.length() - 1)) + "%");
						} else {
							qs.append(lowerCaseSQL("U.Path") + " = :").append(unique);
							params.put(unique, path);
						}
						if (pathsIt.hasNext())
							qs.append(" OR ");
					}
					qs.append(")");
				}
			}

			// Order
			qs.append(" ORDER BY Root.ThreadEndXLinkID DESC");
			// Paging is appended after ORDER BY, so pages follow the newest thread end first.
			setPaging(qs, page, pagesize);

			q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
			// Each row is an Object[]. Index 0 is ThreadID, the thread root's XLinkID.
			Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
			List<Discussion> discussions = new ArrayList<>();
			Collection<String> groupnames = Groups.getGroupNames(groups);
			for (Object[] result : results) {
				// Every discussion gets the names of all the requested groups, not only the group
				// that matched.
				discussions.add(new Discussion(getLong(result[0]), groupnames));
			}
			return discussions;
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			// Closing in finally releases the query's results even when execution fails. Profiling
			// runs on both success and failure.
			if (q != null)
				q.closeAll();
			q = null;
			profiling("getDiscussionsByFilterParams", before);
		}
	}

	/**
	 * Returns the comments on the URI with the given ID that belong to the given groups.
	 */
	public static List<XLink> getCommentsByURIGroups(Database db, int page, int pagesize,
			@Nullable Collection<String> groupnames, Long uriid) throws QueryFailedException {

		// With no group names, no query is run and an empty list is returned.
		if (groupnames == null || groupnames.isEmpty()) {
			// User should be member of at least one group
			return new ArrayList<>();
		}

		long before = System.currentTimeMillis();
		Query q = null;
		try {
			Map<String, Object> params = new HashMap<>();
			getDatabaseType();
			String join = " INNER JOIN";

			StringBuilder qs = new StringBuilder();
			qs.append("SELECT DISTINCT Comment.XLinkID as XLinkID  ");
			qs.append("FROM XLINK Comment   ");
			qs.append(" INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyID = Comment.XLinkID   ");
			qs.append(" INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID   ");
			qs.append(" INNER JOIN DGROUP G on G.GroupID = GF.GroupID");

			qs.append(join + " LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XFX.ReplyToID" + join
					+ " LOCATOR L ON L.LocatorID = LFX.LocatorID");

			// uriid is appended as a literal. It is declared as an object type, so a null value
			// becomes the text "null" in the SQL.
			qs.append(" WHERE L.URIID = ").append(uriid);

			qs.append(" AND (");
			StringBuilder gs = new StringBuilder();
			Iterator<String> gnames = groupnames.iterator();
			while (gnames.hasNext()) {
				String gname = gnames.next();
				// Group names are bound as parameters rather than inlined, unlike the numeric IDs.
				String unique = unique("groupname", gname);
				params.put(unique, gname);
				gs.append("G.GROUPNAME = ").append(":").append(unique);
				if (gnames.hasNext())
					gs.append(" OR ");
			}
			qs.append(gs.toString());
			qs.append(")");
			qs.append("  AND Comment.Accepted='1'"); // never return moderated discussions
			// Only comments and file attachments
			qs.append("  AND (Comment.ContentRole = 'Comment' OR Comment.ContentRole = 'File Attachment')");

			// Order
			qs.append(" ORDER BY Comment.XLinkID DESC");
			setPaging(qs, page, pagesize);

			q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
			// The rows are mapped to XLink through the XLinkID column alias selected above.
			q.setClass(XLink.class);

			return new ArrayList<>((Collection<XLink>) q.executeWithMap(params));
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null)
				q.closeAll();
			q = null;

			profiling("getCommentsByURIGroups", before);
		}
	}

	/**
	 * Returns a list of comments matching the specific criteria.
	 */
	public static List<XLink> getCommentsByFilterParams(Database db, int page, int pagesize,
			@Nullable Collection<String> groupnames, @Nullable Collection<String> paths, @Nullable String contenttitle,
			@Nullable String type, @Nullable Collection<String> types, @Nullable Member author,
			@Nullable Date createdafter, @Nullable Date createdbefore, boolean archived,
			boolean moderated, @Nullable String labels, boolean first,
			@Nullable Collection<String> statuses, boolean general) throws QueryFailedException {

		if (groupnames == null || groupnames.isEmpty()) {
			// User should be member of at least one group
			return new ArrayList<>();
		}

		long before = System.currentTimeMillis();
		Query q = null;
		try {
			Map<String, Object> params = new HashMap<>();
			String dbtype = getDatabaseType();

			// On MySQL, STRAIGHT_JOIN makes the joins run in the written order, starting from
			// DGROUP. Other databases get a plain INNER JOIN.
			String join = "mysql".equalsIgnoreCase(dbtype) ? " STRAIGHT_JOIN" : " INNER JOIN";

			String includeURITable = "";
			// With first set, the locator is joined on the comment itself rather than on the item
			// it replies to.
			if ((paths != null && !paths.isEmpty()) || !general) {
				// Join with URI table because we filter on path
				includeURITable = join + " LOCATOR_FOR_XLINK LFX ON LFX.XLinkID ="
						+ (first ? " Comment.XLinkID" : " XFX.ReplyToID") + join
						+ " LOCATOR L ON L.LocatorID = LFX.LocatorID" + join + " URI U ON U.URIID = L.URIID";
			}

			StringBuilder qs = new StringBuilder();
			qs.append("SELECT DISTINCT Comment.XLinkID as XLinkID  ");

			// XLINK_FOR_XLINK is joined only when the URI join needs XFX, which is when first is
			// false and a path or general filter applies.
			qs.append("FROM DGROUP G").append(join).append(" DGROUP_FOR_XLINK GF ON G.GroupID = GF.GroupID")
					.append(join).append(" XLINK Comment on GF.XLinkID = Comment.XLinkID")
					.append(first || includeURITable.isEmpty() ? ""
							: " INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyID = Comment.XLinkID");
			qs.append(includeURITable);

			qs.append(" WHERE (");
			StringBuilder gs = new StringBuilder();
			Iterator<String> gnames = groupnames.iterator();
			while (gnames.hasNext()) {
				String gname = gnames.next();
				String unique = unique("groupname", gname);
				params.put(unique, gname);
				gs.append("G.GROUPNAME = ").append(":").append(unique);
				if (gnames.hasNext())
					gs.append(" OR ");
			}
			qs.append(gs.toString());
			qs.append(")");

			// Only comments and file attachments, optionally archived ones
			qs.append("  AND (Comment.ContentRole = 'Comment' OR Comment.ContentRole = 'File Attachment'");
			// With archived set, the archive- variants of both roles are also returned.
			if (archived)
				qs.append(" OR Comment.ContentRole = 'archive-Comment' OR Comment.ContentRole = 'archive-File Attachment'");
			qs.append(')');

			// When first is set and no URI join is used, only comments with a ThreadEndXLinkID are
			// kept.
			if (first && includeURITable.isEmpty())
				qs.append(" AND Comment.ThreadEndXLinkID is not NULL");

			// With moderated set, comments that are not accepted are returned as well.
			if (!moderated)
				qs.append(" AND Comment.Accepted='1'"); // never return moderated discussions
			if (types != null && !types.isEmpty()) {
				Iterator<String> typesIt = types.iterator();
				qs.append(" AND (");
				while (typesIt.hasNext()) {
					String t = typesIt.next();

					if (t.isEmpty())
						qs.append("Comment.Type IS NULL");
					else {
						String unique = unique("type", t);
						qs.append("Comment.Type = :").append(unique);
						params.put(unique, t);
					}

					if (typesIt.hasNext())
						qs.append(" OR ");
				}
				qs.append(")");
			}
			// A comment matches if it has any one of the statuses, because the clauses are joined
			// with OR.
			if (statuses != null && !statuses.isEmpty()) {
				Iterator<String> statusesIt = statuses.iterator();
				qs.append(" AND (");
				while (statusesIt.hasNext()) {
					String status = statusesIt.next();
					String unique = unique("status", status);
					qs.append("Comment.Status = :").append(unique);
					if (statusesIt.hasNext())
						qs.append(" OR ");
					params.put(unique, status);
				}
				qs.append(")");
			}
			if (contenttitle != null) {
				String ctitle = contenttitle.replace("**", "*\n"); // Handle wildcards
				String unique = unique("title", ctitle);
				if (ctitle.endsWith("*")) {
					ctitle = ctitle.substring(0, ctitle.length() - 1);
					qs.append(" AND Comment.ContentTitle LIKE CONCAT(:").append(unique).append(",'%')");
				} else {
					qs.append(" AND Comment.ContentTitle = :").append(unique);
				}
				ctitle = ctitle.replace("\n", ""); // Reset wildcards
				params.put(unique, ctitle);
			}

			if (type != null) {
				String thetype = type.replace("**", "*\n"); // Handle wildcards
				String unique = unique("type", thetype);
				if (thetype.endsWith("*")) {
					thetype = thetype.substring(0, thetype.length() - 1);
					qs.append(" AND Comment.Type LIKE CONCAT(:").append(unique).append(",'%')");
				} else {
					qs.append(" AND Comment.Type = :").append(unique);
				}
				thetype = thetype.replace("\n", ""); // Reset wildcards
				params.put(unique, thetype);

			}
			if (author != null) {
				qs.append(" AND Comment.MemberID = ").append(author.getId()); // No injection possible
			}
			if (createdafter != null) {
				String unique = unique("createdafter", createdafter.toString());
				qs.append(" AND Comment.CreationDate > :").append(unique);
				params.put(unique, new Timestamp(createdafter.getTime()));
			}
			if (createdbefore != null) {
				String unique = unique("createdbefore", createdbefore.toString());
				qs.append(" AND Comment.CreationDate < :").append(unique);
				params.put(unique, new Timestamp(createdbefore.getTime()));
			}
			if (labels != null && !labels.isEmpty()) {
				qs.append(" AND (");

				boolean start = true;

				// Labels arrive as one comma-separated string and each part is trimmed. An empty
				// part, as in "a,,b", still adds a clause requiring "label=|".
				for (String lab : labels.split(",")) {

					String label = lab.trim();
					// Matches the property label=LABEL followed by the separator
					String unique = unique("label", label);
					if (!start)
						qs.append(" AND ");
					qs.append("Comment.Properties LIKE :").append(unique);
					params.put(unique, "%label=" + escapeForLike(label) + "|%");
					start = false;
				}
				qs.append(")");
			}

			// This must stay in step with line 303, which adds the LFX and U aliases.
			if ((paths != null && !paths.isEmpty()) || !general) {
				// Satisfy the join with URI
				qs.append(" AND LFX.Role IS NULL");

				if (!general) {
					// Exclude comments on documents from .general
					qs.append(" AND U.Path NOT LIKE '" + GlobalSettings.get("servletPrefix")
							+ "/com.obvavik.general/%'");
				}

				if (paths != null && !paths.isEmpty()) {

					// limit to specific path(s)

					qs.append(" AND (");
					Iterator<String> pathsIt = paths.iterator();
					while (pathsIt.hasNext()) {
						// Convert the URI-encoded path to the database format
						String path = Rules.uriEncodedPathToDBPath(pathsIt.next()).toLowerCase();
						String unique = unique("path", path);
						if (path.endsWith("*")) {
							// Trailing *
							qs.append(lowerCaseSQL("U.Path") + " LIKE :").append(unique);
							params.put(unique, escapeForLike(path.substring(0, path.length() - 1)) + "%");
						} else {
							qs.append(lowerCaseSQL("U.Path") + " = :").append(unique);
							params.put(unique, path);
						}
						if (pathsIt.hasNext())
							qs.append(" OR ");
					}
					qs.append(")");
				}
			}

			// Order
			qs.append(" ORDER BY XLinkID DESC");
			setPaging(qs, page, pagesize);

			q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
			q.setClass(XLink.class);
			return new ArrayList<>((Collection<XLink>) q.executeWithMap(params));
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null)
				q.closeAll();
			q = null;

			profiling("getCommentsByFilterParams", before);
		}
	}

}
