package com.obvavik.base.web;

import java.util.Map;

/**
 * The account details of a member used by the permission checks.
 *
 * @param memberId the ID of the member
 * @param flags    the editor flags of the member's memberships, keyed by the name of the group
 */
public record UserDetails(Long memberId, Map<String, String> flags) {

}
