/**
 * Parameters and results in this package are non-null unless annotated otherwise.
 */
@NonNullByDefault
package com.obvavik.base.util;

import org.eclipse.jdt.annotation.NonNullByDefault;
