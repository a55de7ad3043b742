/*
 * Stand-in for the platform's user store (com.cisco.user.User): users come from the stand-in data
 * file (user.ID.password, user.ID.type, user.ID.capabilities), see com.cisco.util.StandInData.
 */
package com.cisco.user;

import com.cisco.util.StandInData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class User {

    private final String id;
    private final String type;
    private final List<Object> capabilities = new ArrayList<Object>();
    private boolean ssoUser;

    private User(String id, String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Loads the user with this id from the data file. The second argument is accepted as the
     * store takes it; the stand-in always reads the whole user.
     *
     * @throws UserException when the data holds no user of that id
     */
    public static User getUserById(String id, boolean loadAll) throws UserException {
        Properties data = StandInData.read();
        if (id == null || StandInData.get(data, "user." + id + ".password") == null) {
            throw new UserException("User not found: " + id);
        }
        User user = new User(id, StandInData.get(data, "user." + id + ".type"));
        String names = StandInData.get(data, "user." + id + ".capabilities");
        for (String name : names == null ? new String[0] : names.split(",")) {
            name = name.trim();
            if ("Administrator".equals(name)) {
                user.capabilities.add(new AdministratorCapability());
            } else if ("Supervisor".equals(name)) {
                user.capabilities.add(new SupervisorCapability());
            } else if ("Agent".equals(name)) {
                user.capabilities.add(new AgentCapability());
            } else if ("Historical".equals(name)) {
                user.capabilities.add(new HistoricalCapability());
            }
        }
        return user;
    }

    /**
     * @throws UserException when password is not the user's
     */
    public void authenticate(String password) throws UserException {
        if (password == null || !password.equals(StandInData.get("user." + id + ".password"))) {
            throw new UserException("Invalid user name or password.");
        }
    }

    public void setSsoUser() {
        ssoUser = true;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Iterator<Object> getCapabilities() {
        return capabilities.iterator();
    }

    /**
     * @throws CapabilityNotFoundException when the user lacks a capability of that class
     */
    public <T> T getCapability(Class<T> capabilityClass) throws CapabilityNotFoundException, UserException {
        for (Object capability : capabilities) {
            if (capabilityClass.isInstance(capability)) {
                return capabilityClass.cast(capability);
            }
        }
        throw new CapabilityNotFoundException(id + " lacks " + capabilityClass.getSimpleName());
    }

    @Override
    public String toString() {
        return id + (ssoUser ? " (SSO)" : "");
    }
}
