/*
 * One-shot completion signal: a thread waits in await or awaitMillis until another thread calls
 * succeed or fail, and an optional data object can travel with it.
 */
package com.zenlavik.util;

public class WaitSignal {
    private final Object lock = new Object();
    private boolean signaled = false;
    private boolean success = false;
    private boolean timedOut = false;
    private Object data;

    public void setData(Object object) {
        data = object;
    }

    public Object getData() {
        return data;
    }

    public void await() {
        synchronized (lock) {
            // Returns at once if already signaled. After waking, timedOut records whether no
            // signal arrived, and signaled is then set so that later waits return immediately. An
            // interrupt leaves both unchanged.
            if (!signaled) {
                try {
                    lock.wait();

                    timedOut = !signaled;
                    signaled = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void awaitMillis(long millis) {
        synchronized (lock) {
            if (!signaled) {
                try {
                    lock.wait(millis);

                    timedOut = !signaled;
                    signaled = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isSignaled() {
        return signaled;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    /**
     * success is overwritten on every call, but only the first succeed or fail calls notify, which
     * wakes a single waiting thread.
     */
    public void succeed() {
        synchronized(lock) {
            this.success = true;

            if (!signaled) {
                signaled = true;
                lock.notify();
            }
        }
    }

    public void fail() {
        synchronized(lock) {
            this.success = false;

            if (!signaled) {
                signaled = true;
                lock.notify();
            }
        }
    }
}
