/**
 * Eclipse null analysis treats unannotated parameters, return values and fields in this package as
 * non-null.
 */
@NonNullByDefault
package com.obvavik.webhook.job;

import org.eclipse.jdt.annotation.NonNullByDefault;
