/*
 * Upload worker started by TransferTask2.setLimit. It copies the open file input to the socket in
 * 4096-byte blocks until end of file or until the transfer is stopped, adding each sent block to
 * transferred. It closes the file before returning and reports UPLOADED, UPLOAD_STOP or
 * UPLOAD_READ_WRITE_ERROR.
 */
package com.zenlavik.util;

import java.io.IOException;

class UploadTask implements Runnable
{
    final TransferTask2 transfer;

    UploadTask(TransferTask2 transfer)
	{
		this.transfer = transfer;
    }
	
    @Override
    public void run()
    {
        // The TransferPoller is started for uploads as well; startDownloadThread starts it at most
        // once.
        transfer.startDownloadThread();
        try
        {
			int read_size;

            byte[] buffer = new byte[4096];
            // stopped is read without the lock, so a stop takes effect before the next block is
            // read.
            while(!transfer.stopped)
            {
                read_size = transfer.input.read(buffer, 0, buffer.length);

				if(read_size == -1)
					break;

				transfer.status = TransferTask2.TransferStatus.UPLOADING;
                // A failed socket write ends the upload; the bytes of that block are not counted.
                if(transfer.client.write(buffer, 0, read_size))
					transfer.transferred += read_size;
				else
				{
					transfer.input.close();
					transfer.notifyStatus(transfer.transferred, transfer.limit, transfer.status = TransferTask2.TransferStatus.UPLOAD_READ_WRITE_ERROR);
					return;
				}
            }
			transfer.input.close();
			// A stop that arrives after the last block has been read still reports UPLOAD_STOP.
			if(transfer.stopped)
			{
				transfer.notifyStatus(transfer.transferred, transfer.limit, transfer.status = TransferTask2.TransferStatus.UPLOAD_STOP);
			}
			else
			{
				transfer.notifyStatus(transfer.transferred, transfer.limit, transfer.status = TransferTask2.TransferStatus.UPLOADED);
			}
        }
        catch(IOException e)
        {
            try
            {
                transfer.input.close();
            }
            catch(IOException ignored)
            {
            }
			e.printStackTrace();
            transfer.notifyStatus(transfer.transferred, transfer.limit, transfer.status = TransferTask2.TransferStatus.UPLOAD_READ_WRITE_ERROR);
        }
    }
}
