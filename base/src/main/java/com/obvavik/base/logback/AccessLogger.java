package com.obvavik.base.logback;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.eclipse.jdt.annotation.Nullable;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.util.LogbackMDCAdapter;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

/**
 * Writes the access events to the access log: one file a day, <code>access-yyyy-MM-dd.log</code>
 * in the log folder, one tab-separated line an access (date and time, level, then the fields of
 * the event).
 *
 * <p>It uses a logback context of its own, so the application's logging configuration does not
 * change where the accesses go. {@link TicketLog} reads the files back.
 */
public final class AccessLogger {

  /**
   * The date in the file names.
   */
  static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ISO_LOCAL_DATE;

  /**
   * The date and time at the start of each line.
   */
  static final DateTimeFormatter LINE_DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

  private static @Nullable AccessLogger instance = null;

  private final Path folder;

  private final LoggerContext context;

  private final Logger logger;

  private AccessLogger(File folder) {
    this.folder = folder.toPath();
    // A separate context means the application's logback configuration never adds or removes
    // appenders here.
    this.context = new LoggerContext();
    this.context.setName("access");
    this.context.setMDCAdapter(new LogbackMDCAdapter());
    this.context.start();
    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setContext(this.context);
    // The date must parse with LINE_DATETIME. The tabs make date and level fields 0 and 1 of each
    // line.
    encoder.setPattern("%d{yyyy-MM-dd'T'HH:mm:ss.SSS}\t%level\t%msg%n");
    encoder.start();
    RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
    appender.setContext(this.context);
    appender.setName("access");
    appender.setEncoder(encoder);
    TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<>();
    policy.setContext(this.context);
    policy.setParent(appender);
    // With no active file set, lines go straight into the dated file. Its name must match getFile,
    // or TicketLog finds nothing.
    policy.setFileNamePattern(new File(folder, "access-%d{yyyy-MM-dd}.log").getPath());
    policy.start();
    appender.setRollingPolicy(policy);
    appender.start();
    this.logger = this.context.getLogger("access");
    this.logger.setLevel(Level.INFO);
    // Without additivity, lines reach only this appender.
    this.logger.setAdditive(false);
    this.logger.addAppender(appender);
  }

  /**
   * @return the access logger (writing to <code>obvavik-logs</code> in the temporary folder)
   */
  public static synchronized AccessLogger getInstance() {
    AccessLogger logger = instance;
    // One instance is created lazily, under the lock, so two appenders never write the same files.
    if (logger == null) {
      logger = new AccessLogger(new File(System.getProperty("java.io.tmpdir"), "obvavik-logs"));
      instance = logger;
    }
    return logger;
  }

  /**
   * Writes the access to the access log.
   *
   * @param event the access
   */
  public static void track(AccessEvent event) {
    getInstance().write(event);
  }

  /**
   * @param date a day
   *
   * @return the access log file of that day (which may not exist)
   */
  Path getFile(LocalDate date) {
    return this.folder.resolve("access-"+FILE_DATE.format(date)+".log");
  }

  private void write(AccessEvent event) {
    StringBuilder line = new StringBuilder();
    for (String field : event.fields()) {
      if (line.length() > 0) line.append('\t');
      // Tabs and line breaks would split the line into wrong fields
      line.append(field.replaceAll("[\\t\\r\\n]", " "));
    }
    // The logging method sets the level text that TicketLog reads as field 1.
    switch (event.level()) {
      case "ERROR": this.logger.error(line.toString()); break;
      case "WARN": this.logger.warn(line.toString()); break;
      default: this.logger.info(line.toString());
    }
  }

}
