/**
 * Parameters, returns and fields in this package are non-null unless annotated otherwise.
 */
@NonNullByDefault
package com.obvavik.base.generator;

import org.eclipse.jdt.annotation.NonNullByDefault;
