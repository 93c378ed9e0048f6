package com.obvavik.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

public class ISO8601Test {

  private static long local(LocalDateTime time) {
    return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  @Test
  void parseAutoForms() throws ParseException {
    // Date only (GetTicketLog): the start of that day, local time
    assertEquals(local(LocalDate.of(2020, 3, 5).atStartOfDay()), ISO8601.parseAuto("2020-03-05").getTime());
    // Local date-time, with or without seconds
    assertEquals(local(LocalDateTime.of(2020, 3, 5, 10, 15)), ISO8601.parseAuto("2020-03-05T10:15").getTime());
    // Date-time with an offset, as DATETIME writes it
    assertEquals(OffsetDateTime.parse("2020-03-05T10:15:30+11:00").toInstant().toEpochMilli(),
        ISO8601.parseAuto("2020-03-05T10:15:30+11:00").getTime());
    assertEquals(1583403330000L, ISO8601.parseAuto("2020-03-05T10:15:30Z").getTime());
    // What DATETIME writes parses back to the same second
    assertEquals(1583403330000L, ISO8601.parseAuto(ISO8601.DATETIME.format(1583403330000L)).getTime());
  }

  @Test
  void parseAutoRejectsOtherText() {
    assertThrows(ParseException.class, () -> ISO8601.parseAuto("05/03/2020"));
  }

}
