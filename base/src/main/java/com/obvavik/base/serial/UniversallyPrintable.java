package com.obvavik.base.serial;

/**
 * An object that can print itself to any output printer (XML or JSON).
 */
public interface UniversallyPrintable {

  /**
   * Prints this object.
   *
   * @param out the printer to print to
   */
  void print(OutputPrinter out);

}
