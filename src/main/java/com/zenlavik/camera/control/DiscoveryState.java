/*
 * Mutable state handed to AmbaControl. DiscoverySessionController reads only the cancelled field,
 * and treats true as a failed connection.
 */
package com.zenlavik.camera.control;

import com.zenlavik.util.SocketClient;

import java.util.HashMap;

public class DiscoveryState
{
    public SocketClient parser = new SocketClient();
    public HashMap<String, Object> result;
    public int status = -1;
    public boolean cancelled = false;
}
