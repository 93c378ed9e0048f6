@NonNullByDefault
package com.obvavik.base.cache;

import org.eclipse.jdt.annotation.NonNullByDefault;
