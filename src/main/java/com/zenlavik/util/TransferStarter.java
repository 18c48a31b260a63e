/*
 * Holds one status update fixed at construction and, when run, delivers it with the task and its
 * tag to the task's listener on whatever thread runs it.
 */
package com.zenlavik.util;

class TransferStarter
  implements Runnable
{
  final long end;
  final TransferTask2 worker;
  final TransferTask2.TransferStatus state;
  final long start;
  
  TransferStarter(TransferTask2 task, long start, long end, TransferTask2.TransferStatus status)
  {
    this.worker = task;
    this.start = start;
    this.end = end;
    this.state = status;
  }
  
  @Override
  public void run()
  {
    this.worker.listener.onStatus(this.worker, this.worker.tag, this.start, this.end, this.state);
  }
}
