/*
 * Serializes commands so only one runs at a time, sending each as an HTTP GET (execute) or a
 * stream write (executeWithData) through a fresh CommandTask and returning the resulting
 * CommandResult. Both entry points raise depth around their call to the synchronized runTask. A
 * tagged stream command waits for its reply, which another thread hands over with putResult,
 * either directly to the running task or parked in pendingResults for the next task with that tag.
 * cancelAll cancels the running task and makes calls already waiting return -26.
 */
package com.zenlavik.transfer;

import com.zenlavik.util.SocketClient;

import java.util.HashMap;

public class CommandQueue {

    public CommandResult execute(CommandResult command, int timeout) {
        // Cleared on every new call, so cancelAll only reaches calls already running or waiting
        // for runTask; a call made after it runs normally.
        cancelled = false;
        synchronized (depthLock) {
            ++depth;
        }
        CommandResult response;
        try {
            response = runTask(new CommandTask().initHttp(command, timeout));
        } finally {
            synchronized (depthLock) {
                --depth;
            }
        }
        return response;
    }

    public CommandResult executeWithData(SocketClient buffer, CommandResult command, int timeout, Object tag) {
        cancelled = false;
        synchronized (depthLock) {
            ++depth;
        }
        CommandResult response;
        try {
            response = runTask(new CommandTask().initStream(buffer, command, timeout, tag));
        } finally {
            synchronized (depthLock) {
                --depth;
            }
        }
        return response;
    }

    public void putResult(Object tag, CommandResult result) {
        synchronized (pendingResults) {
            CommandTask running = currentTask;
            // A reply whose tag matches the running task is handed to it and wakes it; otherwise
            // it is stored, replacing any earlier reply under the same tag.
            if (running != null && running.tag != null && running.tag.equals(tag)) {
                running.onResponse(result);
            } else {
                pendingResults.put(tag, result);
            }
        }
    }

    public void cancelAll() {
        cancelled = true;
        CommandTask running = currentTask;
        if (running != null) {
            running.cancel();
        }
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Synchronized, so only one task runs at a time. pendingResults is locked while a tagged
     * task is looked up and while currentTask changes, so a result for that tag is either stored
     * before the lookup or goes through currentTask.
     */
    private synchronized CommandResult runTask(CommandTask task) {
        CommandResult response = null;
        if (cancelled) {
            response = new CommandResult(-26);
        } else {
            if (task.tag != null) {
                synchronized (pendingResults) {
                    // A reply that arrived before this task ran is returned as is, and the command
                    // is never sent.
                    response = pendingResults.remove(task.tag);
                    if (response == null) {
                        currentTask = task;
                    }
                }
                if (response == null) {
                    try {
                        task.execute();
                        response = task.command;
                    } finally {
                        synchronized (pendingResults) {
                            currentTask = null;
                        }
                    }
                }
            } else {
                // Untagged tasks skip the pendingResults lock, since putResult never matches a
                // null tag.
                currentTask = task;
                try {
                    task.execute();
                    response = task.command;
                } finally {
                    currentTask = null;
                }
            }
        }
        return response;
    }

    private volatile CommandTask currentTask;
    private final HashMap<Object, CommandResult> pendingResults = new HashMap<Object, CommandResult>();
    private volatile int depth = 0;
    private volatile boolean cancelled = false;
    private final Object depthLock = new Object();
}
