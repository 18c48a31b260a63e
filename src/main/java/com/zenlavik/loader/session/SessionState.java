/*
 * Pairs a freshly created SocketClient with an enabled flag that starts false.
 */
package com.zenlavik.loader.session;

import com.zenlavik.util.SocketClient;

public class SessionState {

    public SocketClient buffer;
    public boolean enabled;

    public SessionState() {
        buffer = new SocketClient();
        enabled = false;
    }
}
