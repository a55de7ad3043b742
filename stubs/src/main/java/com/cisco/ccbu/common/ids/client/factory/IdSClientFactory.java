/*
 * Stand-in for the identity service client factory (a sign-in service, not rebuilt).
 */
package com.cisco.ccbu.common.ids.client.factory;

import com.cisco.ccbu.common.ids.client.IdSClient;

public final class IdSClientFactory {

    private static final IdSClient CLIENT = new IdSClient();

    private IdSClientFactory() {
    }

    public static IdSClient getIdSClient() {
        return CLIENT;
    }
}
