/*
 * Runs the owning AmbaControl's runMonitor() on whichever thread executes this Runnable.
 */
package com.zenlavik.camera.control;

class MonitorRunnable implements Runnable {

    final AmbaControl owner;

    MonitorRunnable(AmbaControl owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.runMonitor();
    }

}
