package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The accesses of a ticket (the HTTP session they were made in) read back from the access log
 * written by {@link AccessLogger}, filtered and paginated.
 *
 * <p>By group (see {@link #setAccessLogs(boolean)}), it lists the accesses to the group from all
 * tickets instead.
 */
public final class TicketLog implements XMLWritable {

  /**
   * The page size when none is given.
   */
  private static final int DEFAULT_PAGE_SIZE = 100;

  /**
   * The attribute names in the XML of the fields of an access log line, in their order.
   */
  private static final String[] ATTRIBUTES = {
      "datetime", "level", "ticket", "method", "path", "status", "time", "permission", "username",
      "ip", "component-type", "component-id", "groupid", "group", "uriid", "docid"
  };

  // The positions of the fields filtered on
  private static final int DATETIME = 0;
  /**
   * These are indexes into ATTRIBUTES. Two come from the line prefix, the rest follow
   * AccessEvent.fields.
   */
  private static final int LEVEL = 1;
  private static final int TICKET = 2;
  private static final int METHOD = 3;
  private static final int PERMISSION = 7;
  private static final int USERNAME = 8;
  private static final int GROUP_ID = 12;

  private final AccessLogger logger;

  private final String ticket;

  private final @Nullable Long groupId;

  private final @Nullable String username;

  private boolean accessLogs = true;

  private final Set<String> includeTypes = new HashSet<>();

  private final Set<String> excludeTypes = new HashSet<>();

  private boolean multipleDays = false;

  private int page = 1;

  private int pageSize = DEFAULT_PAGE_SIZE;

  /**
   * This is fixed at construction in the system time zone.
   */
  private LocalDate date = LocalDate.now();

  private @Nullable LocalDateTime from = null;

  private @Nullable LocalDateTime to = null;

  /**
   * Empty lists mean these filters are off.
   */
  private List<String> permissions = Collections.emptyList();

  private List<String> methods = Collections.emptyList();

  /**
   * @param logger   the access logger whose files are read
   * @param ticket   the ticket (ID of the HTTP session) of the accesses
   * @param groupId  only the accesses to this group, if given
   * @param username only the accesses of this user, if given
   */
  public TicketLog(AccessLogger logger, String ticket, @Nullable Long groupId, @Nullable String username) {
    this.logger = logger;
    this.ticket = ticket;
    this.groupId = groupId;
    this.username = username;
  }

  /**
   * @param accessLogs <code>true</code> (default) for the accesses of the ticket;
   *                   <code>false</code> for the accesses to the group, whatever their ticket (none
   *                   without a group)
   */
  public void setAccessLogs(boolean accessLogs) {
    this.accessLogs = accessLogs;
  }

  /**
   * @param type a level (INFO, WARN, ERROR) to leave out
   */
  public void addExcludeType(String type) {
    // Upper case matches the level names written by logback.
    this.excludeTypes.add(type.toUpperCase());
  }

  /**
   * @param type a level (INFO, WARN, ERROR) to list; with none, all levels are listed
   */
  public void addIncludeType(String type) {
    this.includeTypes.add(type.toUpperCase());
  }

  /**
   * @param multipleDays <code>true</code> to read the log of the date and of all days before it;
   *                     <code>false</code> (default) to read only the log of the date
   */
  public void setMultipleDays(boolean multipleDays) {
    this.multipleDays = multipleDays;
  }

  /**
   * @param page     the page, from 1 (the first page when not positive)
   * @param pageSize the number of accesses on a page (100 when not positive)
   */
  public void setPagination(int page, int pageSize) {
    // A page of 0 becomes 1, and a size of -5 becomes 100.
    this.page = page > 0 ? page : 1;
    this.pageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
  }

  /**
   * @param date the day of the log (today by default)
   *
   * @throws ParseException if the date cannot be parsed
   */
  public void setDate(String date) throws ParseException {
    // The parsed instant is turned into a day in the system zone, the zone the file names use.
    this.date = ISO8601.parseAuto(date).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
  }

  /**
   * @param from only the accesses at or after this time, if given
   * @param to   only the accesses at or before this time, if given
   */
  public void setLimits(@Nullable LocalDateTime from, @Nullable LocalDateTime to) {
    this.from = from;
    this.to = to;
  }

  /**
   * @param permissions only the accesses with these permissions (lower-case names of
   *                    {@link AccessEvent.Permission}); all when empty
   */
  public void setPermissions(List<String> permissions) {
    this.permissions = permissions;
  }

  /**
   * @param methods only the accesses with these HTTP methods (lower case); all when empty
   */
  public void setMethods(List<String> methods) {
    this.methods = methods;
  }

  /**
   * Writes the page of accesses as a <code>ticket-log</code> element holding <code>access</code>
   * elements, with the total number of accesses found.
   *
   * @throws IOException if a log file cannot be read
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    // All matching lines of every file are loaded, and paging happens in memory. The total counts
    // every match, not just this page.
    List<String[]> accesses = load();
    xml.openElement("ticket-log", true);
    xml.attribute("ticket", this.ticket);
    if (this.groupId != null) xml.attribute("groupid", this.groupId.toString());
    xml.attribute("date", AccessLogger.FILE_DATE.format(this.date));
    if (this.multipleDays) xml.attribute("multiple-days", "true");
    xml.attribute("page", this.page);
    xml.attribute("pagesize", this.pageSize);
    xml.attribute("total", accesses.size());
    // Page 3 of size 100 covers indexes 200 to 299. A page past the end writes no access but still
    // reports the total.
    int start = (this.page - 1) * this.pageSize;
    for (int i = start; i < accesses.size() && i < start + this.pageSize; i++) {
      String[] fields = accesses.get(i);
      xml.openElement("access");
      for (int f = 0; f < ATTRIBUTES.length; f++) {
        // load() keeps only lines with exactly ATTRIBUTES.length fields, so every index here is in
        // range.
        if (!AccessEvent.NONE.equals(fields[f])) xml.attribute(ATTRIBUTES[f], fields[f]);
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * @return the fields of the accesses found, oldest first
   */
  private List<String[]> load() throws IOException {
    List<String[]> accesses = new ArrayList<>();
    for (Path file : files()) {
      for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
        // The -1 limit keeps trailing empty fields, so a well-formed line always splits into 16
        // fields. Other lines are skipped.
        String[] fields = line.split("\t", -1);
        if (fields.length == ATTRIBUTES.length && matches(fields)) {
          accesses.add(fields);
        }
      }
    }
    return accesses;
  }

  /**
   * @return the log files to read, oldest first
   */
  private List<Path> files() throws IOException {
    if (!this.multipleDays) {
      Path file = this.logger.getFile(this.date);
      // A missing file gives no accesses rather than an error.
      return Files.exists(file) ? List.of(file) : List.of();
    }
    List<Path> files = new ArrayList<>();
    Path folder = this.logger.getFile(this.date).getParent();
    if (!Files.isDirectory(folder)) return files;
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "access-*.log")) {
      for (Path file : stream) {
        String name = file.getFileName().toString();
        try {
          // The name minus "access-" and ".log" must parse as a date, and later days are skipped.
          // There is no lower bound.
          LocalDate day = LocalDate.parse(name.substring("access-".length(), name.length() - ".log".length()), AccessLogger.FILE_DATE);
          if (!day.isAfter(this.date)) files.add(file);
        } catch (DateTimeParseException ex) {
          // not an access log file
        }
      }
    }
    // ISO dates sort as text in day order, so sorting by path puts the oldest file first.
    Collections.sort(files);
    return files;
  }

  private boolean matches(String[] fields) {
    // In ticket mode the group is an optional extra filter. In group mode the group replaces the
    // ticket.
    if (this.accessLogs) {
      if (!this.ticket.equals(fields[TICKET])) return false;
      if (this.groupId != null && !this.groupId.toString().equals(fields[GROUP_ID])) return false;
    } else if (this.groupId == null || !this.groupId.toString().equals(fields[GROUP_ID])) {
      return false;
    }
    if (this.username != null && !this.username.equals(fields[USERNAME])) return false;
    String level = fields[LEVEL];
    if (!this.includeTypes.isEmpty() && !this.includeTypes.contains(level)) return false;
    if (this.excludeTypes.contains(level)) return false;
    if (!this.permissions.isEmpty() && !this.permissions.contains(fields[PERMISSION])) return false;
    // Logged methods are lower-cased before comparing, so the given list must be lower case.
    if (!this.methods.isEmpty() && !this.methods.contains(fields[METHOD].toLowerCase())) return false;
    if (this.from != null || this.to != null) {
      LocalDateTime datetime;
      try {
        datetime = LocalDateTime.parse(fields[DATETIME], AccessLogger.LINE_DATETIME);
      } catch (DateTimeParseException ex) {
        // When time limits are set, a line whose date cannot be parsed is left out.
        return false;
      }
      // Both limits are inclusive.
      if (this.from != null && datetime.isBefore(this.from)) return false;
      if (this.to != null && datetime.isAfter(this.to)) return false;
    }
    return true;
  }

}
