/*
 * Polls a TransferTask2 every 100 ms: waits while IDLE, reports transferred against limit while
 * DOWNLOADING or UPLOADING, and on stop or any other status clears the task's thread field and
 * returns.
 */
package com.zenlavik.util;

class TransferPoller
  implements Runnable
{
  final TransferTask2 worker;
  
  TransferPoller(TransferTask2 task)
  {
    this.worker = task;
  }
  
  // reports the progress every 100 ms until the transfer stops
  @Override
  public void run()
  {
    try
    {
      while (true)
      {
        if (this.worker.status == TransferTask2.TransferStatus.IDLE)
        {
          Thread.sleep(100L);
          continue;
        }
        if ((this.worker.stopped) || ((this.worker.status != TransferTask2.TransferStatus.DOWNLOADING) && (this.worker.status != TransferTask2.TransferStatus.UPLOADING)))
        {
          this.worker.thread = null;
          return;
        }
        // Mode 0 reports DOWNLOADING and mode 1 UPLOADING; any other mode sends nothing but keeps
        // polling.
        if (this.worker.mode == 0) {
          this.worker.notifyStatus(this.worker.transferred, this.worker.limit, TransferTask2.TransferStatus.DOWNLOADING);
        } else if (this.worker.mode == 1) {
          this.worker.notifyStatus(this.worker.transferred, this.worker.limit, TransferTask2.TransferStatus.UPLOADING);
        }
        Thread.sleep(100L);
      }
    }
    catch (InterruptedException e) {}
  }
}
