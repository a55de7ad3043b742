/*
 * Stand-in: the data behind the stand-ins of com.cisco.user, com.cisco.ccbu.common.ids.client and
 * com.cisco.crs.cluster.config. Not part of the product.
 */
package com.cisco.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the one properties file named by the system property {@value #FILE_PROPERTY}, anew on
 * every call, so an edit takes effect at once. Its keys:
 * <ul>
 * <li>user.ID.password, user.ID.type, user.ID.capabilities (Administrator, Supervisor, Agent,
 * Historical, comma separated)</li>
 * <li>token.TOKEN = ID (the identity service's bearer tokens)</li>
 * <li>host.HOSTNAME = NODE_ID and node.NODE_ID.setupState (the cluster's configuration)</li>
 * </ul>
 * A missing property or file reads as no data at all.
 */
public final class StandInData {

    public static final String FILE_PROPERTY = "uccx.standin.data";

    private StandInData() {
    }

    /**
     * @return the value of key, or null when the file or the key is missing
     */
    public static String get(String key) {
        return get(read(), key);
    }

    /**
     * @return the value of key in data read once, or null when the key is missing
     */
    public static String get(Properties data, String key) {
        String value = (key == null) ? null : data.getProperty(key);
        return value == null ? null : value.trim();
    }

    /**
     * @return the file's data, empty when the file is not named or cannot be read
     */
    public static Properties read() {
        Properties data = new Properties();
        String file = System.getProperty(FILE_PROPERTY);
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                data.load(in);
            } catch (IOException e) {
                data.clear();
            }
        }
        return data;
    }
}
