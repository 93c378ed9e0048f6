@NonNullByDefault
package com.obvavik.base.publication;

import org.eclipse.jdt.annotation.NonNullByDefault;
