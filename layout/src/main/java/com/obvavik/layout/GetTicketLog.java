/*
 * Serves the access-log entries of one ticket as XML, after choosing who may see them.
 * getPermissionCheck admits editors of the requested group unless admin mode is asked for, and
 * otherwise requires system administration. process turns request parameters into settings on a
 * TicketLog and writes the log through the response's XML writer: type filters, pagination, a
 * single or several days, time limits, permissions and methods. getDateTime builds those time
 * limits from a time of day and the selected day. Parse and I/O failures become error statuses on
 * the response instead of escaping.
 */
package com.obvavik.layout;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.logback.TicketLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Generator that displays information from the ticket access logs.
 */
@Requires(parameters="ticket")
public final class GetTicketLog implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The group is the groupid parameter that process() filters on; a value that is not a number
    // makes Long.parseLong throw NumberFormatException, which is not caught here.
    String groupid = req.getParameter(StandardParameters.groupid);
    // group given and not in admin mode: restricted to editors of that group
    if (groupid != null && !"true".equals(req.getParameter(StandardParameters.admin))) {
      // check it's possible to edit groupid
      try {
        // The group is loaded by id and wrapped in an edit check; a failed lookup lands in the
        // catch below.
        return new EditURICheck(DatabaseQuery.getGroupById(req.getDatabase(), Long.parseLong(groupid)));
      } catch (QueryFailedException ex) {
        req.getLogger(this).error("Failed to load group {}", groupid, ex);
        // A group that cannot be loaded denies access outright instead of falling back to the
        // admin check.
        return new ForbiddenCheck();
      }
    }
    // otherwise require administration permission
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) {
    // System
    long groupid = req.getParameter(StandardParameters.groupid, -1L);
    String ticket = req.getParameter(StandardParameters.ticket);
    String date = req.getParameter(StandardParameters.date);
    String from = req.getParameter(StandardParameters.from);
    String to = req.getParameter(StandardParameters.to);
    // Page and pagesize default to -1 as "not given"; pagination is only applied when either one
    // is positive.
    long page = req.getParameter(StandardParameters.page, -1L);
    long pagesize = req.getParameter(StandardParameters.pagesize, -1L);
    boolean singleDay = req.getParameter(StandardParameters.single_day, true);
    // Filters
    boolean includeInfo = req.getParameter(StandardParameters.include_info, true);
    // The empty default splits to a single empty string, which the loop below skips.
    String[] includeTypes = req.getParameter(StandardParameters.include_types, "").split(",");
    String permission = req.getParameter(StandardParameters.permissions, "").toLowerCase().trim();
    // Only the whole value is trimmed, so "get, put" splits into "get" and " put" with its leading
    // space kept; an empty value gives an empty list rather than a list holding one empty string.
    List<String> permissions = permission.isEmpty() ? Collections.emptyList() : Arrays.asList(permission.split(","));
    String method = req.getParameter(StandardParameters.methods, "").toLowerCase().trim();
    List<String> methods = method.isEmpty() ? Collections.emptyList() : Arrays.asList(method.split(","));
    // The ticket goes straight into TicketLog; this assertion is only checked when assertions are
    // enabled.
    assert ticket != null;
    try {
      // A missing or negative groupid is passed as null instead of a number.
      TicketLog log = new TicketLog(AccessLogger.getInstance(), ticket, groupid < 0? null : groupid, null);
      // Setting by-group to true turns access logs off.
      log.setAccessLogs(!req.getParameter("by-group", false));
      if (!includeInfo) {
        log.addExcludeType("INFO");
      }
      for (String type : includeTypes) {
        if (!type.isEmpty()) {
          log.addIncludeType(type);
        }
      }
      log.setMultipleDays(!singleDay);
      // Both values are cast to int, so a page of 3 with no pagesize passes 3 and -1.
      if (page > 0 || pagesize > 0) {
        log.setPagination((int)page, (int)pagesize);
      }
      // A missing date or "today" keeps the log's own default date.
      if (date != null && !"today".equals(date)) {
        log.setDate(date);
      }
      // From and to are times of day placed on the day chosen by date; either limit is null when
      // its parameter is absent.
      log.setLimits(getDateTime(from, date), getDateTime(to, date));
      log.setPermissions(permissions);
      log.setMethods(methods);
      // Write the log as XML
      XMLWriter xml = res.getXMLWriter();
      log.toXML(xml);
      // Flushes so everything written by toXML reaches the response before returning.
      xml.flush();
    } catch (ParseException | DateTimeParseException ex) {
      req.getLogger(this).error("Could not parse date", ex);
      // Any parse failure is reported as a bad date, including a time that fails in getDateTime.
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '"+date+"'");
    } catch (IOException ex) {
      req.getLogger(this).error("Unable to load log file", ex);
      // The I/O message is passed to the client as the error text.
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
    }
  }

  /**
   * Returns null when param is absent. Otherwise the day comes from date, or from the current
   * clock for null or "today", and is combined with param parsed as a time. Calendar months start
   * at 0, hence the +1. For example param "09:30" gives 09:30 on that day, while "9" throws
   * DateTimeParseException, which process reports as a bad date.
   */
  private static @Nullable LocalDateTime getDateTime(@Nullable String param, @Nullable String date) throws ParseException {
    if (param == null) return null;
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date == null || "today".equals(date)? new Date() : ISO8601.parseAuto(date));
    return LocalDateTime.of(
        LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)),
        LocalTime.parse(param)
      );
  }
}
