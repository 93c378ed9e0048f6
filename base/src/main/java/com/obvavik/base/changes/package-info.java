@NonNullByDefault
package com.obvavik.base.changes;

import org.eclipse.jdt.annotation.NonNullByDefault;
