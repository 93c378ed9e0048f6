package com.obvavik.base.serial;

/**
 * The output formats of the universal writer.
 */
public enum OutputType {

  /** Written by {@link XMLOutputPrinter}. */
  XML,

  /** Written by {@link JSONOutputPrinter}. */
  JSON

}
