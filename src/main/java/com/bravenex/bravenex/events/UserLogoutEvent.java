/*
 * Carries one boolean flag. The false initializer is always replaced by the constructor argument.
 */
package com.bravenex.bravenex.events;

public class UserLogoutEvent {
    private boolean logout = false;

    public UserLogoutEvent(boolean logout) {
        this.logout = logout;
    }

    public boolean isLogout() {
        return logout;
    }
}
