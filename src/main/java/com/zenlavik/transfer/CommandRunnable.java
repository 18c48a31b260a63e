/*
 * Marks a CommandTask's command canceled with code -6, then calls succeed on that task's waiter,
 * all on whatever thread runs it.
 */
package com.zenlavik.transfer;

class CommandRunnable implements Runnable {

    final CommandTask owner;
    final CommandResult command;

    CommandRunnable(CommandTask owner, CommandResult command) {
        this.owner = owner;
        this.command = command;
    }

    @Override
    public void run() {
        command.markCanceled();
        owner.waiter.succeed();
    }
}
