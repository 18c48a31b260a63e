package com.zenlavik.transfer;

import com.zenlavik.util.SocketClient;

import java.util.HashMap;

public class CommandQueue {

    public CommandResult execute(CommandResult command, int timeout) {
        // cancelled is reset on every call, so cancelAll only turns back calls already inside
        // execute, and only until the next call arrives.
        cancelled = false;
        // depth counts callers inside execute or executeWithData, including those blocked waiting
        // for runTask.
        ++depth;
        CommandResult response = runTask(new CommandTask().initHttp(command, timeout));
        --depth;
        return response;
    }

    public CommandResult executeWithData(SocketClient buffer, CommandResult command, int timeout, Object tag) {
        cancelled = false;
        ++depth;
        CommandResult response = runTask(new CommandTask().initStream(buffer, command, timeout, tag));
        --depth;
        return response;
    }

    /**
     * A result for the running tag is handed straight to that task. Any other result is stored
     * until a task with that tag runs, and that task then returns it without sending. A second
     * stored result for the same tag replaces the first.
     */
    public void putResult(Object tag, CommandResult result) {
        if (currentTask != null && currentTask.tag != null && currentTask.tag.equals(tag)) {
            currentTask.onResponse(result);
        } else {
            synchronized (pendingResults) {
                pendingResults.put(tag, result);
            }
        }
    }

    public void cancelAll() {
        cancelled = true;
        if (currentTask != null) {
            currentTask.cancel();
        }
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Synchronized, so only one task runs at a time. pendingResults stays locked while a tagged
     * task runs, so storing a result for another tag waits for it, while the running tag's result
     * goes through currentTask without that lock.
     */
    private synchronized CommandResult runTask(CommandTask task) {
        CommandResult response = null;
        if (cancelled) {
            // -26 is the same code that CommandTask.cancel sets.
            response = new CommandResult(-26);
        } else {
            if (task.tag != null) {
                synchronized (pendingResults) {
                    response = pendingResults.remove(task.tag);
                    if (response == null) {
                        currentTask = task;
                        task.execute();
                        response = task.command;
                        currentTask = null;
                    }
                }
            } else {
                task.execute();
                response = task.command;
            }
        }
        return response;
    }

    private CommandTask currentTask;
    private final HashMap<Object, CommandResult> pendingResults = new HashMap<Object, CommandResult>();
    private int depth = 0;
    private boolean cancelled = false;
}
