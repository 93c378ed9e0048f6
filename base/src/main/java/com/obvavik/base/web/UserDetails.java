package com.obvavik.base.web;

import java.util.Map;

/**
 * The account details of a member used by the permission checks.
 *
 * @param flags the editor flags of the member's memberships, keyed by the name of the group
 */
public record UserDetails(Map<String, String> flags) {

}
