/*
 * Stand-in for the identity service's token information (a sign-in service, not rebuilt).
 */
package com.cisco.ccbu.common.ids.client.models;

public class TokenInfo {

    private final String user_id;

    public TokenInfo(String userId) {
        this.user_id = userId;
    }

    public String getUser_id() {
        return user_id;
    }
}
