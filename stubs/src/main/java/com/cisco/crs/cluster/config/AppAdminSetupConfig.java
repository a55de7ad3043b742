/*
 * Stand-in for the cluster's configuration (com.cisco.crs.cluster.config): a node's setup state is
 * read from the stand-in data file's node.NODE_ID.setupState.
 */
package com.cisco.crs.cluster.config;

import com.cisco.config.ConfigException;
import com.cisco.config.ConfigNotFoundException;
import com.cisco.util.StandInData;

public final class AppAdminSetupConfig {

    private final String setupState;

    private AppAdminSetupConfig(String setupState) {
        this.setupState = setupState;
    }

    /**
     * @throws ConfigNotFoundException when the data holds no setup state for the node
     * @throws ClassNotFoundException never here; the stored configuration may throw it
     */
    public static AppAdminSetupConfig getAppAdminSetupConfig(int nodeId) throws ConfigException, ClassNotFoundException {
        String setupState = StandInData.get("node." + nodeId + ".setupState");
        if (setupState == null) {
            throw new ConfigNotFoundException("No setup configuration for node " + nodeId);
        }
        return new AppAdminSetupConfig(setupState);
    }

    public String getSetupState() {
        return setupState;
    }
}
