package com.zenlavik.transfer;

import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.util.WaitSignal;

/**
 * Carries the outcome of an owner callback across the await/signal handshake these tasks use.
 */
public class TransferResult extends WaitSignal {
    private FNDataTransferStatus status;

    public FNDataTransferStatus getStatus() {
        return this.status;
    }

    public void setStatus(FNDataTransferStatus status) {
        this.status = status;
        // Setting a status also calls the inherited fail(); the tasks' failure branches read the
        // status back through getStatus().
        this.fail();
    }
}
