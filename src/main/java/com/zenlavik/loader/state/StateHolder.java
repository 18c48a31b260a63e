/*
 * Pairs a freshly created SocketClient with an enabled flag that starts false.
 */
package com.zenlavik.loader.state;

import com.zenlavik.util.SocketClient;

public class StateHolder {

    public SocketClient buffer;
    public boolean enabled;

    public StateHolder() {
        buffer = new SocketClient();
        enabled = false;
    }
}
