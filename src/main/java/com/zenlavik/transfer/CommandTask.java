/*
 * Sends one CommandResult and replaces command with the reply or an error code. initHttp picks
 * mode 0, an HTTP GET to the URL that command.toString() yields. initStream picks mode 1, which
 * writes the command's bytes to a SocketClient and, when tagged, waits on waiter until onResponse
 * or cancel signals it or the timeout passes. Mode 2 starts a CommandRunnable on a new thread and
 * waits the same way, and cancel sets -26 and fails the waiter.
 */
package com.zenlavik.transfer;

import com.zenlavik.util.FNLog;
import com.zenlavik.util.HttpRequest;
import com.zenlavik.util.SocketClient;
import com.zenlavik.util.WaitSignal;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class CommandTask {

    public Object tag;
    public CommandResult command;
    WaitSignal waiter = new WaitSignal();

    public CommandTask() {

    }

    public CommandTask initHttp(CommandResult command, int timeout) {
        this.mode = 0;
        this.command = command;
        this.timeout = timeout;
        this.tag = null;
        return this;
    }

    public CommandTask initStream(SocketClient writer, CommandResult command, int timeout, Object tag) {
        this.mode = 1;
        this.stream = writer;
        this.command = command;
        this.timeout = timeout;
        this.tag = tag;
        return this;
    }

    public void execute() {
        if (mode == 0) {
            // Error codes: a null body gives -6, a malformed URL or an IllegalArgumentException
            // gives -5, a socket timeout gives -4, and any other IOException gives -3.
            try {
                String string = command.toString();
                FNLog.i("FNCommandTask", "send: " + string);
                connection = new HttpRequest();
                string = connection.execute(new URL(string), "GET", null, null, timeout);
                if (string != null) {
                    command = new CommandResult(string);
                    FNLog.i("FNCommandTask", "response: " + command.toString());
                } else {
                    command = new CommandResult(-6);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                if (ex instanceof MalformedURLException) {
                    command = new CommandResult(-5);
                } else if (ex instanceof SocketTimeoutException) {
                    command = new CommandResult(-4);
                } else {
                    command = new CommandResult(-3);
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                command = new CommandResult(-5);
            }
        } else if (mode == 1) {
            FNLog.i("FNCommandTask", "send: " + command.toString());
            byte[] buffer = command.toBytes();
            // A failed write gives -3; an untagged write succeeds with code 0 without waiting for
            // any reply.
            if (stream.write(buffer, 0, buffer.length)) {
                if (tag != null) {
                    waiter.awaitMillis(timeout);
                    // Success means onResponse already stored the reply in command; any outcome
                    // other than a timeout leaves command as it is, such as the -26 set by cancel.
                    if (waiter.isSuccess()) {
                        FNLog.i("FNCommandTask", "response: " + command.toString());
                    } else if (waiter.isTimedOut()) {
                        command = new CommandResult(-4);
                    }
                } else {
                    command = new CommandResult(0);
                }
            } else {
                command = new CommandResult(-3);
            }
        } else if (mode == 2) {
            FNLog.i("FNCommandTask", "send: " + command.toString());
            Thread writeThread = new Thread(new CommandRunnable(this, command));
            writeThread.start();

            waiter.awaitMillis(timeout);
            if (waiter.isSuccess()) {
                FNLog.i("FNCommandTask", "response: " + command.toString());
            } else if (waiter.isTimedOut()) {
                command = new CommandResult(-4);
            }
        }

        // Ends with a RuntimeException instead of a null result, for example after
        // onResponse(null).
        if (command == null) {
            throw new RuntimeException("FNCommandTask not define");
        }
    }

    public void onResponse(CommandResult response) {
        command = response;
        waiter.succeed();
    }

    public void cancel() {
        // Set before the waiter is failed, so a waiting execute that wakes from it finds -26. In
        // mode 0 the connection is cancelled only if execute has already created it.
        command = new CommandResult(-26);
        if (mode == 0) {
            if (connection != null) {
                connection.cancel();
            }
        } else if (mode == 1) {
            ;
        }
        waiter.fail();
    }

    private HttpRequest connection;
    private SocketClient stream;
    private int mode;
    private int timeout;
}
