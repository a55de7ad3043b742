/*
 * Stand-in for the cluster's licence server (com.cisco.cluster): every checkout is refused.
 */
package com.cisco.cluster;

public final class License {

    License() {
    }

    /**
     * @return always false: this stand-in holds no licence of any name
     */
    public boolean checkout(String name) {
        return false;
    }
}
