/**
 * Parameters, returns and fields in this package are non-null unless marked Nullable.
 */
@NonNullByDefault
package com.obvavik.base.serial;

import org.eclipse.jdt.annotation.NonNullByDefault;
