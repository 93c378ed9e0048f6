// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz.content;

import org.obvavik.berlioz.furi.URIPattern;
import org.obvavik.berlioz.furi.URIResolveResult;

/**
 * A service matched for a path: the service, the URI pattern that matched and the variables
 * resolved from the path.
 *
 * @param service The service
 * @param pattern The URI pattern that matched
 * @param result  The variables resolved from the path
 */
public record MatchingService(Service service, URIPattern pattern, URIResolveResult result) {}
