@NonNullByDefault
package com.obvavik.webhook.event;

import org.eclipse.jdt.annotation.NonNullByDefault;
