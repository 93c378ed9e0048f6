package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The output types a generator answers in.
 *
 * <p>The path extension (<code>.xml</code> or <code>.json</code>) chooses the type; the host
 * refuses a type that is not listed, and uses the first one when the path has no extension.
 * A generator without this annotation answers in both, XML first.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Output {

  /**
   * @return the output types, the default first
   */
  OutputType[] types() default { OutputType.XML, OutputType.JSON };

}
