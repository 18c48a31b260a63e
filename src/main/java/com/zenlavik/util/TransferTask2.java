/*
 * Runs one file transfer over a shared SocketClient and reports its state to a TransferListener
 * through the main thread. The caller picks a direction with prepareDownload or prepareUpload.
 * start3 then connects when the client is not already on that port and opens the file, and
 * setLimit records the byte limit and starts the worker. Downloads are written by
 * TransferDataHandler as data arrives; uploads are pushed by UploadTask. requestStop and a socket
 * disconnect mark the transfer stopped under the lock.
 */
package com.zenlavik.util;

import android.content.Context;

import com.zenlavik.camera.CameraControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class TransferTask2 implements SocketClient.DisconnectListener
{
	/**
	 * Set only by the prepare methods; setLimit does nothing until one of them has run.
	 */
	private TransferTask2 self;
    private String host;
	private int port;
	private boolean append;
	private int timeout;

	/**
	 * 0 means download and 1 means upload; any other value makes start3 return false and setLimit
	 * do nothing.
	 */
	int mode;
	Object tag;
	File file;
	Thread thread;
	
	FileInputStream input;
	FileOutputStream output;

	/**
	 * Guards the download counters and output between the socket reader thread and stop requests.
	 */
	final Object lock = new Object();

    TransferStatus status = TransferStatus.IDLE;
    /**
     * -1 means no limit and no stop point. When appending, transferred starts at the existing file
     * length.
     */
    long transferred = 0, limit = -1, progress = 0, stopAt = -1;
    boolean stopped = false, deleteOnStop = false;

    private SocketClient.DataListener dataHandler = new TransferDataHandler(this);
	SocketClient client;
	TransferListener listener;

	public TransferTask2(Context context, SocketClient client, TransferListener listener)
	{
        this.client = client;
		this.listener = listener;
	}

	public TransferTask2 prepareDownload(String host, int port, Object tag, File file, boolean append, int timeout)
	{
		self = this;

		mode = 0;
		this.host = host;
		this.port = port;
		this.tag = tag;
		this.file = file;
		this.append = append;
		this.timeout = timeout;

		return this;
	}

	public TransferTask2 prepareUpload(String host, int port, Object tag, File file, int timeout)
	{
		self = this;

		mode = 1;
		this.host = host;
		this.port = port;
		this.tag = tag;
		this.file = file;
		this.timeout = timeout;

		return this;
	}

	/**
	 * Returns true only when the connection is up and the file is open. Each failure path reports
	 * its status to the listener and returns false.
	 */
	public boolean start3()
	{
		boolean start_success = false;
		File parent;
		
		if(mode == 0)
		{
			// A client already on this port is reused without reconnecting.
			if(client.getPort() != port && !client.connect(host, port, timeout))
			{
				status = TransferStatus.DOWNLOAD_READ_WRITE_ERROR;

				notifyStatus(0, -1, status);
			}
			else
			{
				client.setDisconnectListener(this);
				client.setDataListener(dataHandler);

				parent = file.getParentFile();
				if(!parent.exists() && !parent.mkdirs())
				{
					status = TransferStatus.DOWNLOAD_FILE_CREATE_FAIL;

					notifyStatus(0, -1, status);
				}
				else
				{
					// Without append, any old file is removed so the download starts from zero.
					if(!append && file.exists())
						file.delete();

					try
					{
						output = new FileOutputStream(file, append);
					}
					catch(FileNotFoundException e)
					{
						e.printStackTrace();
						status = TransferStatus.DOWNLOAD_READ_WRITE_ERROR;

						notifyStatus(0, -1, status);
						return start_success;
					}
					// When appending, this resumes from the existing size, which also counts
					// toward the limit.
					transferred = file.length();

					start_success = true;
				}
			}
		}
		else if(mode == 1)
		{
			if(client.getPort() != port && !client.connect(host, port, timeout))
			{
				status = TransferStatus.UPLOAD_READ_WRITE_ERROR;

				notifyStatus(0, -1, status);
			}
			else
			{
				client.setDisconnectListener(this);

				if(!file.exists())
				{
					status = TransferStatus.UPLOAD_SOURCE_NOT_FOUND;

					notifyStatus(0, -1, status);
				}
				else
				{
					try
					{
						input = new FileInputStream(file);
					}
					catch(FileNotFoundException e)
					{
						e.printStackTrace();
						status = TransferStatus.UPLOAD_READ_WRITE_ERROR;

						notifyStatus(0, -1, status);
						return start_success;
					}
					transferred = 0;

					start_success = true;
				}
			}
		}

		return start_success;
    }
	
	/**
	 * Call after a successful start3, because the download branch depends on output being open.
	 */
	public void setLimit(long limit)
	{
		if(self == null)
			return;

		this.limit = limit;
		if(mode == 0)
		{
			if(stopped)
				notifyStatus(0, -1, TransferStatus.DOWNLOAD_STOP);
			else if(transferred >= this.limit)
				dataHandler.onData(null, 0, 0);
			else
				startDownloadThread();
		}
		else if(mode == 1)
		{
			if(stopped)
				notifyStatus(0, -1, TransferStatus.UPLOAD_STOP);
			else
				startUploadThread();
		}
	}
	
	/**
	 * deleteOnStop is set outside the lock. For an upload only stopped changes, and UploadTask
	 * sees it before its next block.
	 */
	public void requestStop(boolean deleteOnStop, long stopAt)
	{
		this.deleteOnStop = deleteOnStop;
		
		synchronized(lock)
		{
			stopped = true;
			if(mode == 0)
			{
				this.stopAt = stopAt;
				// The empty call finishes the download at once if progress has already reached
				// stopAt. Otherwise a later chunk finishes it.
				dataHandler.onData(null, 0, 0);
			}
		}
	}
	
	private void startUploadThread()
    {
        Thread _thread;
		UploadTask uploadTask;

		uploadTask = new UploadTask(this);
        _thread = new Thread(uploadTask);
        _thread.start();
    }

    /**
     * The thread field keeps later calls from starting a second TransferPoller.
     */
    final void startDownloadThread()
    {
        if(thread == null)
        {
			thread = new Thread(new TransferPoller(this));
			thread.start();
        }
    }

    /**
     * Hands the report to CameraControl.runOnMainThread; nothing is posted when no listener is
     * set.
     */
    final void notifyStatus(long transfer2, long limit2, TransferStatus status2)
    {
        if(listener != null)
            CameraControl.runOnMainThread(new TransferStarter(this, transfer2, limit2, status2));
    }

    @Override
	public void onDisconnect()
	{
		synchronized(lock)
		{
			stopped = true;
			if(mode == 0)
			{
				// stopAt is set to the bytes received so far, so the handler call below finishes
				// the download immediately as DOWNLOAD_STOP.
				stopAt = progress;
				dataHandler.onData(null, 0, 0);
			}
		}
	}

    public interface TransferListener
    {
        void onStatus(TransferTask2 transfer, Object tag, long transferred, long limit, TransferStatus status);
    }

    public enum TransferStatus
    {
        IDLE,
        DOWNLOADING, DOWNLOADED, DOWNLOAD_STOP, DOWNLOAD_FILE_CREATE_FAIL, DOWNLOAD_READ_WRITE_ERROR, DOWNLOAD_SOURCE_NOT_FOUND, DOWNLOAD_TIMEOUT,
		UPLOADING, UPLOADED, UPLOAD_STOP, UPLOAD_READ_WRITE_ERROR, UPLOAD_SOURCE_NOT_FOUND, UPLOAD_TIMEOUT
	}
}
