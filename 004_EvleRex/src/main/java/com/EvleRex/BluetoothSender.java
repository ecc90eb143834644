/*
 * Drains one handler's outgoing queue on its own thread until the handler is closed. Each pass
 * takes one pending entry under the queue's monitor and sends it through the handler's L2CAP or
 * stream helper, chosen by transport. It then reports onSent or onSendFailed with the message id
 * and removes the entry. When the queue is empty the thread waits on the same monitor until
 * enqueue or close wakes it.
 */
package com.EvleRex;

import java.io.IOException;
import java.util.Enumeration;

/**
 * A "sender" thread, responsible for sending outgoing messages from the queue.
 *
 */

    class BluetoothSender implements Runnable
    {

        /**
         * connection supplies the queue, the transport and the send path, while handler is the
         * object passed to listener callbacks; the handler shown passes itself for both.
         */
        private final BluetoothConnectionHandler connection;
        private BluetoothConnectionHandler handler;

        BluetoothSender(BluetoothConnectionHandler connection, BluetoothConnectionHandler handler) {
            this.handler = null;
            this.connection = connection;
            this.handler = handler;
        }

        public void run() {
            while (!this.connection.closed)
            {
                synchronized (BluetoothConnectionHandler.getQueue(this.connection))
                {
                    // Hashtable key order is unspecified, so messages may go out in a different
                    // order than they were enqueued.
                    final Enumeration keys = BluetoothConnectionHandler.getQueue(this.connection).keys();
                    if (keys.hasMoreElements()) {
                        final Integer n = (Integer) keys.nextElement();
                        final byte[] array = (byte[]) BluetoothConnectionHandler.getQueue(this.connection).get(n);
                        try {
                            if (this.connection.transport == 1) {
                                BluetoothConnectionHandler.sendL2capFor(this.connection, array);
                            } else {
                                BluetoothConnectionHandler.sendStreamFor(this.connection, BluetoothConnectionHandler.getOutput(this.connection), array);
                            }
                            (BluetoothConnectionHandler.getListener(this.connection)).onSent(handler, n);
                        } catch (IOException ex) {
                            (BluetoothConnectionHandler.getListener(this.connection)).onSendFailed(handler, n, ex);
                        }
                        // The entry is removed after either outcome, so a message whose send
                        // failed is not retried.
                        BluetoothConnectionHandler.getQueue(this.connection).remove(n);
                    }
                    // Holding the monitor from this check until wait means a notify from enqueue
                    // or close cannot slip in between the two.
                    if (BluetoothConnectionHandler.getQueue(this.connection).isEmpty() && !this.connection.closed) {
                        try {
                            // Wait until a message is queued or the connection is closed
                            BluetoothConnectionHandler.getQueue(this.connection).wait();
                        } catch (InterruptedException ex2) {
                        }
                    }
                }
            }
        }
    }
