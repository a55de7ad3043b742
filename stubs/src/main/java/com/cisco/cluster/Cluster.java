/*
 * Stand-in for the cluster's licence server (com.cisco.cluster). It holds no licences.
 */
package com.cisco.cluster;

public final class Cluster {

    private static final Cluster CLUSTER = new Cluster();

    private final License license = new License();

    private Cluster() {
    }

    public static Cluster getCluster() {
        return CLUSTER;
    }

    public License getLicense() {
        return license;
    }
}
