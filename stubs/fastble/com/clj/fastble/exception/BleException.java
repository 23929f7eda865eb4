package com.clj.fastble.exception;

/**
 * Replaces FastBle's BleException (FastBle is served by no registry reachable here): why a
 * connection or a characteristic operation failed.
 */
public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }
}
