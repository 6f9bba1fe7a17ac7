/*
 * Returns the BusinessMessage for each session event: first connect, reconnect, logout, and a user
 * signing in again from another session or address. Each event has its own code and puts the
 * user's name in the text. The remote address passed to connect and reconnect is not used.
 */
package com.h3c.bigdata.gop.websocket.example;

import com.h3c.bigdata.gop.websocket.core.session.BasicMessageStrategy;
import com.h3c.bigdata.gop.websocket.core.session.BusinessMessage;

public class ExampleMessageStrategy implements BasicMessageStrategy {

    @Override
    public BusinessMessage onUserSessionConflict(String username, String older, String newer) {
        return new BusinessMessage(12, false, username + " signed in again as " + newer);
    }

    @Override
    public BusinessMessage onUserIpConflict(String username, String olderIp, String newerIp) {
        return new BusinessMessage(11, false, username + " signed in from " + newerIp);
    }

    @Override
    public BusinessMessage onConnect(String username, String remote) {
        return new BusinessMessage(1, false, "welcome " + username);
    }

    @Override
    public BusinessMessage onReconnect(String username, String remote) {
        return new BusinessMessage(2, false, "welcome back " + username);
    }

    @Override
    public BusinessMessage onLogoutSuccess(String username) {
        return new BusinessMessage(3, false, "bye " + username);
    }
}
