/*
 * Turns an authentication failure into readable text, for example "login failed: a user name is
 * required".
 */
package com.h3c.bigdata.gop.websocket.example;

import com.h3c.bigdata.gop.websocket.core.security.AuthenticateFailureHandler;
import com.h3c.bigdata.gop.websocket.core.security.AuthenticationException;

public class ReadableFailureHandler implements AuthenticateFailureHandler {

    @Override
    public String handle(AuthenticationException e) {
        return "login failed: " + e.getMessage();
    }
}
