/**
 * Unannotated parameters, fields and results in this package count as non-null.
 */
@NonNullByDefault
package com.obvavik.base.thread;

import org.eclipse.jdt.annotation.NonNullByDefault;
