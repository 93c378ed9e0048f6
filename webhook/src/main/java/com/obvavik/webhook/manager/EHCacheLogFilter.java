package com.obvavik.webhook.manager;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import net.sf.ehcache.store.disk.DiskStorageFactory;

/**
 * A logback filter used to check for warnings from the EHCache disk storage.
 *
 * @see #hasEHCacheWarning()
 * @see #clearEHCacheWarning()
 */
public final class EHCacheLogFilter extends Filter<ILoggingEvent> {

  /**
   * Warnings are matched by logger name, which the disk store uses as its class name.
   */
  private static final String EHCACHE_LOGGER_CLASS = DiskStorageFactory.class.getName();
  private static volatile boolean ehcacheWarning = false;

  @Override
  public FilterReply decide(ILoggingEvent event) {
    // The flag stays set until clearEHCacheWarning() is called; later non-warning events never
    // reset it.
    if (event.getLevel() == Level.WARN && EHCACHE_LOGGER_CLASS.equals(event.getLoggerName()))
      ehcacheWarning = true;
    // NEUTRAL leaves every event to the other filters and appenders, so this filter only observes.
    return FilterReply.NEUTRAL;
  }

  /**
   * Whether there was any EHCache warnings since the beginning of the process or since
   * {@link #clearEHCacheWarning()} was called.
   *
   * @return `true` if the log contains EHCache warning, `false` otherwise.
   */
  public static synchronized boolean hasEHCacheWarning() {
    return ehcacheWarning;
  }

  /**
   * Clear the EHCache warning.
   */
  public static synchronized void clearEHCacheWarning() {
    ehcacheWarning = false;
  }

}
