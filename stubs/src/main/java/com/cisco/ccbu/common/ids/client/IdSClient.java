/*
 * Stand-in for the identity service client (a sign-in service, not rebuilt): the tokens it knows
 * are the stand-in data file's token.TOKEN = USER_ID entries.
 */
package com.cisco.ccbu.common.ids.client;

import com.cisco.ccbu.common.ids.client.models.TokenInfo;
import com.cisco.util.StandInData;

public class IdSClient {

    /**
     * @throws IdSClientException for a token the data does not know
     */
    public TokenInfo validateToken(String token) throws IdSClientException {
        String userId = StandInData.get("token." + token);
        if (userId == null) {
            throw new IdSClientException("Invalid token");
        }
        return new TokenInfo(userId);
    }
}
