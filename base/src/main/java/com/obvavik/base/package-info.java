/**
 * Parameters, returns and fields here are non-null unless marked nullable.
 */
@NonNullByDefault
package com.obvavik.base;

import org.eclipse.jdt.annotation.NonNullByDefault;
