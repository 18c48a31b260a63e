/*
 * Flag object shared with CgiCamera. SessionController reads only done, treating true as a failed
 * connection.
 */
package com.zenlavik.camera.cgi;

public class SessionState
{
    public boolean done = false;
}
