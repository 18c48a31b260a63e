/*
 * Opens the TCP connection for SocketClient.connect on its own thread, so the caller can wait with
 * a time limit on the shared WaitSignal. On success it fills in the client's streams, port and
 * connected flag, starts the reader and signals success. On failure it closes everything and
 * signals failure.
 */
package com.zenlavik.util;

import java.io.IOException;
import java.net.Socket;

class ConnectTask implements Runnable
{
    final SocketClient client;
    final String host;
    final int port;
    final WaitSignal result;

    ConnectTask(SocketClient client, String host, int port, WaitSignal result)
	{
		this.client = client;
		this.host = host;
		this.port = port;
		this.result = result;
    }

    @Override
    public void run()
	{
        try
        {
		client.socket = new Socket(host, port);

            // The waiting side may already have given up; then the late connection is dropped.
            if(!result.isSignaled())
            {
                client.output = client.socket.getOutputStream();
                client.input = client.socket.getInputStream();

                client.port = port;
                client.connected = true;
                client.startReader();

                result.succeed();
            }
            else
				client.disconnect();
        }
        catch(IOException e)
        {
			client.disconnect();
			// A waiter that has already finished is not signalled again.
			if(!result.isSignaled())
				result.fail();
        }
    }
}
