package com.obvavik.common.util;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * ISO 8601 date formats.
 */
public enum ISO8601 {

  /** Date and time to the second with the offset of the local time zone, e.g. "2020-03-05T10:15:30+11:00". */
  DATETIME(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));

  private final DateTimeFormatter formatter;

  ISO8601(DateTimeFormatter formatter) {
    this.formatter = formatter;
  }

  /**
   * @param epochMillis The time in milliseconds since the epoch
   * @return the time in this format, in the local time zone
   */
  public String format(long epochMillis) {
    return this.formatter.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
  }

  /**
   * Parses an ISO 8601 date ("2020-03-05", taken as the start of that day in the local time zone)
   * or date-time ("2020-03-05T10:15", "2020-03-05T10:15:30.5", with or without an offset such as
   * "Z" or "+11:00"; without one, the local time zone).
   *
   * @param text The text to parse
   * @return the corresponding date
   * @throws ParseException If the text is in none of these forms
   */
  public static Date parseAuto(String text) throws ParseException {
    String s = text.trim();
    try {
      if (s.indexOf('T') < 0) {
        return Date.from(LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant());
      }
      if (hasOffset(s)) {
        return Date.from(OffsetDateTime.parse(s).toInstant());
      }
      return Date.from(LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant());
    } catch (DateTimeParseException ex) {
      ParseException pe = new ParseException("Not an ISO 8601 date or date-time: " + text, ex.getErrorIndex());
      pe.initCause(ex);
      throw pe;
    }
  }

  /**
   * @return whether the time part of the date-time ends with an offset ("Z", "+hh:mm", "-hh:mm").
   */
  private static boolean hasOffset(String s) {
    String time = s.substring(s.indexOf('T') + 1);
    return time.endsWith("Z") || time.indexOf('+') >= 0 || time.indexOf('-') >= 0;
  }

}
