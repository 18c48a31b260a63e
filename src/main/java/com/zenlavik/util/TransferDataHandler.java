/*
 * Receives socket data for a download and appends it to the TransferTask2's file while holding the
 * transfer's lock, so it runs serially with requestStop and onDisconnect. progress counts every
 * byte received, while transferred counts bytes written to the file. No chunk is written once
 * transferred reaches a limit other than -1. After each chunk it checks the stop point and the
 * limit, then closes the file and reports DOWNLOAD_STOP or DOWNLOADED. TransferTask2 also calls it
 * with a null, empty chunk just to run that check.
 */
package com.zenlavik.util;

import java.io.IOException;

class TransferDataHandler implements SocketClient.DataListener
{
    final TransferTask2 transfer;

    TransferDataHandler(TransferTask2 transfer)
    {
        this.transfer = transfer;
    }

    @Override
    public void onData(byte[] buffer, int offset, int size)
    {
        synchronized(transfer.lock)
        {
            // A null output means the file is not open or the download already finished, so late
            // chunks are ignored.
            if(transfer.output != null)
            {
                transfer.status = TransferTask2.TransferStatus.DOWNLOADING;
                transfer.progress += size;

                // Example: with limit 10000 and transferred 8000, a 4096-byte chunk is written
                // whole, which leaves transferred at 12096 and makes the check below finish.
                if(!transfer.stopped && (transfer.limit == -1 || transfer.transferred < transfer.limit))
                {
                    try
                    {
                        transfer.output.write(buffer, offset, size);
                        transfer.transferred += size;
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        // A failed write ends the download as a read/write error, as the HTTP
                        // download reports it.
                        try
                        {
                            transfer.output.close();
                        }
                        catch(IOException e2)
                        {
                            e2.printStackTrace();
                        }
                        transfer.output = null;
                        transfer.notifyStatus(transfer.transferred, transfer.limit, transfer.status = TransferTask2.TransferStatus.DOWNLOAD_READ_WRITE_ERROR);
                        return;
                    }
                }

                // Finish once the stop point or the size limit has been reached.
                if(transfer.stopped && transfer.stopAt != -1 && transfer.progress >= transfer.stopAt
                        || transfer.limit != -1 && transfer.transferred >= transfer.limit)
                {
                    // Reached when stopped with progress at or past stopAt, or when transferred
                    // has reached the limit. onDisconnect sets stopAt to progress, so its empty
                    // call lands here at once.
                    try
                    {
                        transfer.output.close();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                    transfer.output = null;

                    // A stop request takes precedence, so a stopped download that also hit its
                    // limit reports DOWNLOAD_STOP.
                    if(transfer.stopped)
                    {
                        if(transfer.deleteOnStop)
                        {
                            transfer.file.delete();
                            // Reset after deleting, so the listener is told no bytes were kept.
                            transfer.transferred = 0;
                        }
                        transfer.notifyStatus(transfer.transferred, transfer.limit, transfer.status = TransferTask2.TransferStatus.DOWNLOAD_STOP);
                    }
                    else
                    {
						transfer.notifyStatus(transfer.transferred, transfer.limit, transfer.status = TransferTask2.TransferStatus.DOWNLOADED);
                    }
                }
            }
        }
    }
}
