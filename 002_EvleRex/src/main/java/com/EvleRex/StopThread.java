/*
 * Stops the first SoundManager player on a separate thread if one exists; any exception is printed
 * and the thread ends.
 */
package com.EvleRex;

final class StopThread extends Thread {
    public final void run() {
        try {
            if (SoundManager.players()[0] != null) {
                SoundManager.players()[0].stop();
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            new StringBuffer().append("ex: ").append(exception).toString();
            return;
        }
    }
}
