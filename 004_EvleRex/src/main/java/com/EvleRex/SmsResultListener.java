package com.EvleRex;

/**
 * Receives the outcome of an SmsSender or MadCommunicator request. status: 1 success, 0 no text or
 * HTTP error, 2 cancelled, -1 exception, 3 the listener failed on the result. id is the request id,
 * or -2 for an incoming text, -3 for incoming binary data and -1 for a receive failure.
 */
public interface SmsResultListener {
    void onResult(int id, int status, byte[] data, String msg);
}
