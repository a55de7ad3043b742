/*
 * Stand-in for the cluster's configuration (com.cisco.crs.cluster.config): a node is read from the
 * stand-in data file's host.HOSTNAME = NODE_ID.
 */
package com.cisco.crs.cluster.config;

import com.cisco.config.ConfigException;
import com.cisco.config.ConfigNotFoundException;
import com.cisco.util.StandInData;

public final class NodeConfig {

    private final int nodeId;

    private NodeConfig(int nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * @throws ConfigNotFoundException when the data names no node for host
     * @throws ClassNotFoundException never here; the stored configuration may throw it
     */
    public static NodeConfig getNodeConfig(String host) throws ConfigException, ClassNotFoundException {
        String nodeId = StandInData.get("host." + host);
        if (nodeId == null) {
            throw new ConfigNotFoundException("No node configured for host " + host);
        }
        try {
            return new NodeConfig(Integer.parseInt(nodeId));
        } catch (NumberFormatException e) {
            throw new ConfigException("Bad node id for host " + host + ": " + nodeId);
        }
    }

    public int getNodeId() {
        return nodeId;
    }
}
