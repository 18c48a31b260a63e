/*
 * Reader loop started by SocketClient.startReader once the connection is up. It blocks on the
 * client's input stream and hands each chunk to the data listener. End of stream or a socket error
 * closes the client's streams, passing connected so the disconnect listener is told only when the
 * link was up. Because closeStreams sets input to null, the loop then ends.
 */
package com.zenlavik.util;

import java.io.IOException;
import java.net.SocketException;

class ReadTask implements Runnable
{
    final SocketClient client;

    ReadTask(SocketClient client)
	{
		this.client = client;
    }

    @Override
    public void run()
	{
		int increment = 4096;
        int growth = increment;
        byte[] buffer = new byte[growth];
        int size;

        try
        {
            while(client.input != null)
            {
                size = client.input.read(buffer, 0, buffer.length);
                if(size > 0)
                {
					// The same array is reused by the next read unless it grows, so the listener
					// must use or copy the bytes before returning.
					if(client.dataListener != null)
						client.dataListener.onData(buffer, 0, size);
                    // Enlarge the buffer when a read filled it completely.
                    if(size >= growth)
                    {
                        // Example: a full 4096-byte read makes the next buffer 8192 bytes, and the
                        // full array has already been handed to the listener.
                        growth += increment;
                        buffer = new byte[growth];
                    }
                }
                else
                {
                    client.closeStreams(client.connected);
                }
            }
        }
        catch(IOException e)
        {
			if(e instanceof SocketException)
				client.closeStreams(client.connected);
			else
				e.printStackTrace();
        }
    }
}
