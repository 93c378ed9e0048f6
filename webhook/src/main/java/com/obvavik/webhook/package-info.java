@NonNullByDefault
package com.obvavik.webhook;

import org.eclipse.jdt.annotation.NonNullByDefault;
