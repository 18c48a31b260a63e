/*
 * Blocking TCP client. ConnectTask opens the connection on a worker thread, and ReadTask reads on
 * another, delivering each chunk to a DataListener. The package-private fields are state shared
 * with those tasks. closeStreams tears everything down and resets port to 0, so getPort() no
 * longer matches a target port. Writes go straight to the socket on the caller's thread.
 */
package com.zenlavik.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketClient

{
	int port;
	boolean connected;

	Socket socket;

    OutputStream output;
    InputStream input;

    DataListener dataListener;
    private DisconnectListener disconnectListener;

	public SocketClient()
	{

	}

	/**
	 * Waits at most milliseconds for ConnectTask to signal. After a timeout the task may still
	 * connect later, and it then drops that socket itself.
	 */
	public boolean connect(String host, int port, int milliseconds)
    {
        Thread _thread;
        ConnectTask connectTask;
		boolean connection_success;

        WaitSignal signalWaiter = new WaitSignal();
        connectTask = new ConnectTask(this, host, port, signalWaiter);
        _thread = new Thread(connectTask);
        _thread.start();

        signalWaiter.awaitMillis(milliseconds);
		if(signalWaiter.isSuccess())
			connection_success = true;
		else
		{
			if(signalWaiter.isTimedOut())
				Log.w("FNSocket", "failed to connect to "+host+" (port "+port+") timeout ("+(milliseconds)+" sec)");
			else
				Log.w("FNSocket", "failed to connect to "+host+" (port "+port+")");
			connection_success = false;
		}
		return connection_success;
    }

    public void setDisconnectListener(DisconnectListener listener)
    {
        disconnectListener = listener;
    }
	
    /**
     * Closes without notifying the disconnect listener, so a deliberate disconnect is not reported
     * as a drop.
     */
    public void disconnect()
    {
        closeStreams(false);
    }
	
    public int getPort()
    {
        return port;
    }

    /**
     * Returns false when there is no output stream or when the write or flush throws; the
     * connection is left as it is after a failure.
     */
    public boolean write(byte[] buffer, int offset, int size)
    {
        boolean write_success = false;

        if(output != null)
		{
			try
			{
				output.write(buffer, offset, size);
				output.flush();
				write_success = true;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
        }

		return write_success;
    }

    /**
     * Always returns null.
     */
    public String setDataListener(DataListener listener)
    {
		String tag = null;
		dataListener = listener;

		return tag;
    }

    final void startReader()
    {
        Thread _thread;
        ReadTask readTask;

        readTask = new ReadTask(this);
        _thread = new Thread(readTask);
        _thread.start();
    }

    /**
     * Synchronized so the reader thread and another caller closing at the same moment do not both
     * close and null the same stream. The reader passes its connected flag as notify, so only a
     * drop of a live link reaches the disconnect listener.
     */
    synchronized void closeStreams(boolean notify)
    {
        connected = false;

		if(input != null)
		{
			try
			{
				input.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			input = null;
		}
        if(output != null)
		{
			try
			{
				output.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			output = null;
		}
        if(socket != null)
        {
			try
			{
				socket.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
            socket = null;
        }
        port = 0;
		if(notify)
		{
			if(disconnectListener != null)
				disconnectListener.onDisconnect();
		}
    }

    public interface DataListener
    {
        void onData(byte[] buffer, int offset, int size);
    }

    public interface DisconnectListener
    {
        void onDisconnect();
    }
}
