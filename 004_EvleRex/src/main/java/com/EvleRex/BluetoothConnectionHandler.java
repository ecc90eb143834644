/*
 * Runs one Bluetooth link over L2CAP or an RFCOMM stream, either accepted from a peer (incoming)
 * or opened to a remote service described by its SDP record (outgoing). start2 launches run on its
 * own thread. run opens the streams or the connection, starts a BluetoothSender thread that drains
 * outgoingQueue, and then loops reading messages and handing each to the ConnectionListener.
 * Messages in both directions are framed as a five-byte ASCII decimal length header followed by
 * that many payload bytes. close sets the volatile closed flag shared with the sender thread,
 * wakes that thread through the queue monitor, and releases the streams and connections, which
 * also ends the read loop.
 */
package com.EvleRex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A handler for a Bluetooth connection over an RFCOMM stream or L2CAP.
 *
 */

class BluetoothConnectionHandler implements Runnable {

    /**
     * The stream connection for a stream transport
     */

    public StreamConnection streamConnection;

    /**
     * The L2CAP connection for an L2CAP transport
     */

    public L2CAPConnection l2capConnection;

    /**
     * The remote Bluetooth device
     */

    public RemoteDevice remoteDevice;

    /**
     * INCOMING for the two accepting constructors and OUTGOING for the service-record constructor;
     * run branches on it.
     */
    private byte mode;
    private String protocol;
    private String address;
    /**
     * Appended verbatim after the port in the connection URL, so it must carry its own leading
     * separator such as ";".
     */
    private String parameters;
    /**
     * For RFCOMM this is the channel number in decimal, and for L2CAP the PSM in hexadecimal, as
     * set by the outgoing constructor.
     */
    private String port;
    private InputStream input;
    private OutputStream output;
    private ConnectionListener listener;
    /**
     * Volatile because the reader thread, the sender thread and callers of close all read it; once
     * it is true it is never reset.
     */
    public volatile boolean closed;
    public ServiceRecord serviceRecord;
    /**
     * 1 selects L2CAP and 2 selects a stream connection; getConnection, run and BluetoothSender
     * all branch on this value.
     */
    byte transport;
    public Vector workers;
    private static byte INCOMING = 0;
    private static byte OUTGOING = 1;
    /**
     * Pending outgoing payloads keyed by a caller-chosen Integer id. It is also the monitor the
     * sender waits on and that enqueue and close notify.
     */
    private final Hashtable outgoingQueue;
    private BluetoothClient owner;

    /**
     * Constructor for an incoming stream connection.
     *
     * @param streamConnection a StreamConnection
     * @param listener         the connection listener
     */

    public BluetoothConnectionHandler(BluetoothClient client, StreamConnection streamConnection, ConnectionListener listener) {
        this.serviceRecord = null;
        this.outgoingQueue = new Hashtable();
        this.mode = INCOMING;
        this.streamConnection = streamConnection;
        this.l2capConnection = null;
        this.listener = listener;
        this.transport = 2;
        try {
            // If the platform cannot resolve the peer, the exception is dropped and remoteDevice
            // stays null.
            this.remoteDevice = RemoteDevice.getRemoteDevice(streamConnection);
        } catch (Exception e) {
        }
        this.serviceRecord = null;
        this.closed = false;
        this.input = null;
        this.output = null;
    }

    /**
     * Constructor for an incoming L2CAP connection.
     *
     * @param l2capConnection a L2CapConnection
     * @param listener        the connection listener
     */

    public BluetoothConnectionHandler(BluetoothClient client, L2CAPConnection l2capConnection, ConnectionListener listener) {
        this.serviceRecord = null;
        this.outgoingQueue = new Hashtable();
        this.mode = INCOMING;
        this.l2capConnection = l2capConnection;
        this.streamConnection = null;
        this.listener = listener;
        this.transport = 1;
        try {
            this.remoteDevice = RemoteDevice.getRemoteDevice(l2capConnection);
        } catch (Exception e) {
        }
        this.serviceRecord = null;
        this.closed = false;
        this.input = null;
        this.output = null;
    }

    /**
     * Constructor for an outgoing connection to a remote service.
     *
     * @param listener      the connection listener
     * @param serviceRecord the remote device's service record
     * @param parameters    the parameters appended to the connection URL
     */

    public BluetoothConnectionHandler(BluetoothClient client, ConnectionListener listener, ServiceRecord serviceRecord, String parameters) {
        this.serviceRecord = null;
        this.outgoingQueue = new Hashtable();
        this.mode = OUTGOING;
        this.listener = listener;
        this.serviceRecord = serviceRecord;
        this.parameters = parameters;
        // The address is kept for building the connection URL in run.
        this.address = this.serviceRecord.getHostDevice().getBluetoothAddress();
        this.remoteDevice = this.serviceRecord.getHostDevice();
        // Attribute 0x0004 is the SDP ProtocolDescriptorList. Its first entry describes L2CAP, and
        // a second entry, when present, describes RFCOMM, so two entries mean a stream service
        // whose RFCOMM channel becomes the port; otherwise the L2CAP PSM is used.
        DataElement dataElement = this.serviceRecord.getAttributeValue(4);
        Enumeration enumeration = (Enumeration) dataElement.getValue();
        DataElement dataElement2 = (DataElement) enumeration.nextElement();
        if (enumeration.hasMoreElements()) {
            DataElement dataElement3 = (DataElement) enumeration.nextElement();
            Enumeration enumeration2 = (Enumeration) dataElement3.getValue();
            // The first element of each descriptor is the protocol UUID, which is skipped; the
            // second is the channel or PSM.
            enumeration2.nextElement();
            final DataElement dataElement4 = (DataElement) enumeration2.nextElement();
            final long longValue = dataElement4.getLong();
            // A btspp URL takes the channel in decimal, so channel 5 gives "5".
            this.port = longValue + "";
            this.protocol = "btspp";
            this.transport = 2;
        } else {
            Enumeration enumeration2 = (Enumeration) dataElement2.getValue();
            enumeration2.nextElement();
            final DataElement dataElement4 = (DataElement) enumeration2.nextElement();
            final long longValue = dataElement4.getLong();
            // A btl2cap URL takes the PSM in hex, so PSM 4097 gives "1001".
            this.port = Long.toString(longValue, 16) + "";
            this.protocol = "btl2cap";
            this.transport = 1;
        }
        this.closed = false;
        this.streamConnection = null;
        this.l2capConnection = null;
        this.input = null;
        this.output = null;
    }

    /**
     * Returns whichever connection matches transport. It is null before run opens an outgoing link
     * and after close.
     */
    public Connection getConnection() {
        Connection l;
        if (this.transport == 1) {
            l = this.l2capConnection;
        } else {
            l = this.streamConnection;
        }
        return l;
    }

    /**
     * Starts the reader thread that executes run; all connection-level listener callbacks come
     * from that thread.
     */
    public synchronized void start2() {
        final Thread thread = new Thread(this);
        thread.start();
        this.workers = new Vector();
    }

    /**
     * The flag is set before anything is closed, so the reader and sender threads, which fail or
     * wake as things close, see closed and skip their failure callbacks. Each resource is closed
     * in its own try so one IOException does not stop the rest, and a field is cleared only when
     * its close succeeded.
     */
    public void close() {
        if (!this.closed) {
            this.closed = true;
            synchronized (this.outgoingQueue) {
                // Wakes a sender blocked in wait on an empty queue so it can notice closed and
                // exit.
                this.outgoingQueue.notify();
            }
            if (this.output != null) {
                try {
                    this.output.close();
                    this.output = null;
                } catch (IOException ex) {
                }
            }
            if (this.input != null) {
                try {
                    this.input.close();
                    this.input = null;
                } catch (IOException ex2) {
                }
            }
            if (this.streamConnection != null) {
                try {
                    this.streamConnection.close();
                    this.streamConnection = null;
                } catch (IOException ex3) {
                }
            }
            if (this.l2capConnection != null) {
                try {
                    this.l2capConnection.close();
                    this.l2capConnection = null;
                } catch (IOException ex4) {
                }
            }
        }
    }

    public void run() {
        if (this.mode == INCOMING) {
            try {
                // An accepted L2CAP connection needs no streams, so only the stream transport
                // opens them here.
                if (this.transport == 2) {
                    this.input = this.streamConnection.openInputStream();
                    this.output = this.streamConnection.openOutputStream();
                }
                final BluetoothSender sender = new BluetoothSender(this, this);
                final Thread thread = new Thread(sender);
                thread.start();
                // Incoming links report onConnecting and outgoing ones report onConnected, in both
                // cases after the sender thread is running.
                this.listener.onConnecting(this);
            } catch (IOException ex) {
                System.out.println("MADBluetoothConnectionHandler.run " + ex + ": " + ex.getMessage());
                this.close();
                // The failure reaches the listener only as the exception's message text.
                this.listener.onMessage(this, ex.getMessage());
                return;
            }
            while (!this.closed) {
                synchronized (this) {
                    int n = 0;
                    try {
                        if (this.transport == 1) {
                            // One receive returns one whole L2CAP packet, so the buffer is sized
                            // to the receive MTU and each packet must hold a complete framed
                            // message.
                            final byte[] s = new byte[this.l2capConnection.getReceiveMTU()];
                            final int received = this.l2capConnection.receive(s);
                            // A packet shorter than the five-byte header cannot carry a length.
                            if (received < 5) {
                                throw new IOException("Invalid message length");
                            }
                            n = parseLength(s);
                            // The length must fit in what arrived: 12 bytes received with header
                            // "00007" gives 7 ≤ 12 − 5, and the payload is copied from offsets 5
                            // through 11. A negative value can only come from header bytes that
                            // are not digits.
                            if (n < 0 || n > received - 5) {
                                throw new IOException("Invalid message length");
                            }
                            final byte[] array2 = new byte[n];
                            for (int i = 0; i < n; ++i) {
                                array2[i] = s[i + 5];
                            }
                            this.listener.onDataReceived(this, array2);
                        } else {
                            final byte[] s = new byte[5];
                            // A stream may split data anywhere, so the header and then the payload
                            // are each read to their exact size.
                            readFully(this.input, s);
                            n = parseLength(s);
                            // Five digits cap a stream message at 99999 bytes; no other upper
                            // bound is checked here.
                            if (n < 0) {
                                throw new IOException("Invalid message length");
                            }
                            final byte[] array3 = new byte[n];
                            readFully(this.input, array3);
                            this.listener.onDataReceived(this, array3);
                        }
                    } catch (IOException ex2) {
                        // n is still 0 when the failure came before a length was parsed, for
                        // example when the peer closed between messages, and that is reported as a
                        // plain disconnect. A failure after a non-zero length was parsed,
                        // including an invalid length, is reported through onDisconnectFailed.
                        // Nothing is reported when close had already been called.
                        if (!this.closed) {
                            this.close();
                            if (n == 0) {
                                this.listener.onDisconnected(this);
                            } else {
                                this.listener.onDisconnectFailed(this, ex2);
                            }
                        }
                    }
                }
            }
        } else if (this.mode == OUTGOING) {
            try {
                synchronized (this) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append(this.protocol);
                    sb.append("://");
                    sb.append(this.address);
                    sb.append(":");
                    sb.append(this.port);
                    sb.append(this.parameters);
                    final String string = sb.toString();
                    if (this.transport == 1) {
                        // For L2CAP no streams are opened; send and receive go through the
                        // connection object itself.
                        this.l2capConnection = (L2CAPConnection) Connector.open(string);
                    } else {
                        this.streamConnection = (StreamConnection) Connector.open(string);
                        this.input = this.streamConnection.openInputStream();
                        this.output = this.streamConnection.openOutputStream();
                    }
                    final BluetoothSender sender2 = new BluetoothSender(this, this);
                    final Thread thread2 = new Thread(sender2);
                    thread2.start();
                    this.listener.onConnected(this);
                }
            } catch (Exception e2) {
                System.out.println("MADBluetoothConnectionHandler.run open connections " + e2 + ": " + e2.getMessage());
                // Any failure while opening, including a failed cast, closes whatever was opened
                // and reports onConnectFailed. The method then returns without entering the read
                // loop.
                this.close();
                this.listener.onConnectFailed(this, e2);
                return;
            }
            // Uses the same framing, length checks and disconnect reporting as the incoming loop.
            while (!this.closed) {
                synchronized (this) {
                    int n = 0;
                    try {
                        if (this.transport == 1) {
                            final byte[] array4 = new byte[this.l2capConnection.getReceiveMTU()];
                            final int received = this.l2capConnection.receive(array4);
                            if (received < 5) {
                                throw new IOException("Invalid message length");
                            }
                            n = parseLength(array4);
                            if (n < 0 || n > received - 5) {
                                throw new IOException("Invalid message length");
                            }
                            final byte[] array5 = new byte[n];
                            for (int j = 0; j < n; ++j) {
                                array5[j] = array4[j + 5];
                            }
                            this.listener.onDataReceived(this, array5);
                        } else {
                            final byte[] array6 = new byte[5];
                            readFully(this.input, array6);
                            n = parseLength(array6);
                            if (n < 0) {
                                throw new IOException("Invalid message length");
                            }
                            final byte[] array7 = new byte[n];
                            readFully(this.input, array7);
                            this.listener.onDataReceived(this, array7);
                        }
                    } catch (IOException ex3) {
                        if (!this.closed) {
                            this.close();
                            if (n == 0) {
                                this.listener.onDisconnected(this);
                            } else {
                                this.listener.onDisconnectFailed(this, ex3);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Repeats read until the array is full, because one read may return fewer bytes; a zero-length
     * array returns at once. End of stream before that point raises IOException, which the read
     * loops treat as a disconnect.
     */
    private static void readFully(final InputStream inputStream, final byte[] array) throws IOException {
        int n;
        for (int i = 0; i < array.length; i += n) {
            n = inputStream.read(array, i, array.length - i);
            if (n == -1) {
                throw new IOException("Input stream closed");
            }
        }
    }

    // The length header is five ASCII decimal digits
    private static int parseLength(final byte[] array) {
        // Each byte minus 48 ('0') is one digit, most significant first, so "00123" gives 123.
        int n = 0;
        for (int i = 0; i < 5; ++i) {
            n = n * 10 + (array[i] - 48);
        }
        return n;
    }

    /**
     * Because this is a Hashtable keyed by id, enqueueing an id that is still pending replaces its
     * payload, and a null id or payload throws NullPointerException.
     */
    public void enqueue(final Integer n, final byte[] array) {
        synchronized (this.outgoingQueue) {
            this.outgoingQueue.put(n, array);
            this.outgoingQueue.notify();
        }
    }

    private void sendL2cap(final byte[] array) throws IOException {
        // The whole frame must fit in one packet, so the payload is limited to the transmit MTU
        // minus the five header bytes. A longer payload raises IllegalArgumentException before
        // anything is sent.
        if (array.length > this.l2capConnection.getTransmitMTU() - 5) {
            throw new IllegalArgumentException("Message too long: limit is: " + this.l2capConnection.getTransmitMTU() + " bytes");
        }
        final byte[] array2 = new byte[5 + array.length];
        writeLength(array.length, array2);
        System.arraycopy(array, 0, array2, 5, array.length);
        this.l2capConnection.send(array2);
    }

    private void sendStream(final OutputStream outputStream, final byte[] array) throws IOException {
        // 65531 is 65536 minus the five header bytes. The frame goes out in one write and is
        // flushed so the peer receives it without waiting for more data.
        if (array.length > 65531) {
            throw new IllegalArgumentException("Message too long: limit is: 65531 bytes");
        }
        final byte[] array2 = new byte[5 + array.length];
        writeLength(array.length, array2);
        System.arraycopy(array, 0, array2, 5, array.length);
        outputStream.write(array2);
        outputStream.flush();
    }

    /**
     * Writes n as five ASCII digits, filling from the rightmost position, so 42 becomes "00042".
     * Digits above the fifth are dropped, so callers keep n within the send limits.
     */
    private static void writeLength(int n, final byte[] array) {
        for (int i = 4; i >= 0; --i) {
            array[i] = (byte) (48 + n % 10);
            n /= 10;
        }
    }

    /**
     * These static accessors expose private state to BluetoothSender, which holds a reference to
     * this handler.
     */
    static Hashtable getQueue(final BluetoothConnectionHandler connectionHandler) {
        return connectionHandler.outgoingQueue;
    }

    /**
     * Applies the same framing and MTU limit as sendL2cap to the given handler's connection.
     */
    static void sendL2capFor(final BluetoothConnectionHandler connectionHandler, final byte[] array) throws IOException {
        if (array.length > connectionHandler.l2capConnection.getTransmitMTU() - 5) {
            throw new IllegalArgumentException("Message too long: limit is: " + connectionHandler.l2capConnection.getTransmitMTU() + " bytes");
        }
        final byte[] array2 = new byte[5 + array.length];
        writeLength(array.length, array2);
        System.arraycopy(array, 0, array2, 5, array.length);
        connectionHandler.l2capConnection.send(array2);
    }

    static OutputStream getOutput(final BluetoothConnectionHandler connectionHandler) {
        return connectionHandler.output;
    }

    /**
     * Applies the same checks and framing as sendStream. The handler argument is not read; the
     * stream is passed in separately.
     */
    static void sendStreamFor(final BluetoothConnectionHandler connectionHandler, final OutputStream outputStream, final byte[] array) throws IOException {
        if (array.length > 65531) {
            throw new IllegalArgumentException("Message too long: limit is: 65531 bytes");
        }
        final byte[] array2 = new byte[5 + array.length];
        writeLength(array.length, array2);
        System.arraycopy(array, 0, array2, 5, array.length);
        outputStream.write(array2);
        outputStream.flush();
    }

    static ConnectionListener getListener(final BluetoothConnectionHandler connectionHandler) {
        return connectionHandler.listener;
    }
}
