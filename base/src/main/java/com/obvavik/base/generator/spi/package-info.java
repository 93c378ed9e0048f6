/**
 * Makes every type in the generator SPI package non-null by default for Eclipse null analysis.
 */
@NonNullByDefault
package com.obvavik.base.generator.spi;

import org.eclipse.jdt.annotation.NonNullByDefault;
