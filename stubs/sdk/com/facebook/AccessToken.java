// Stand-in for the Facebook Android SDK's AccessToken (sign-in service).
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A token the stand-in's login page issued for one account, with the permissions granted.
 */
public final class AccessToken {

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, Set<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    /**
     * Leaves the token itself out, since the text may end up in a log.
     */
    @Override
    public String toString() {
        return "{AccessToken user:" + userId + " permissions:" + permissions + "}";
    }
}
