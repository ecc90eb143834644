// Stand-in for the phone's SMS network behind WMA (JSR 120), which no registry serves.
// MicroEmulator's Connector opens "sms://" URLs through this class. The network lives in this JVM:
// a client connection sms://<number>[:<port>] sends text messages, and a server connection
// sms://:<port> receives what was sent to its port, calls its MessageListener on a thread of its
// own, and hands the messages out in order from receive().
package com.sun.cdc.io.j2me.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import com.sun.cdc.io.ConnectionBaseInterface;

public class Protocol implements ConnectionBaseInterface, MessageConnection {
    /** Server connections by port. */
    private static final Hashtable servers = new Hashtable();

    private String number;
    private String port;
    private final Vector inbox = new Vector();
    private MessageListener listener;
    private boolean closed;

    public Connection openPrim(String name, int mode, boolean timeouts) {
        // name is what follows "sms:", as "//+15550100:5000" or "//:5000"
        if (!name.startsWith("//")) throw new IllegalArgumentException("sms URL: " + name);
        String address = name.substring(2);
        int colon = address.indexOf(':');
        number = colon < 0 ? address : address.substring(0, colon);
        port = colon < 0 ? null : address.substring(colon + 1);
        if (number.length() == 0) {
            if (port == null) throw new IllegalArgumentException("sms URL without port: " + name);
            synchronized (servers) {
                if (servers.containsKey(port)) throw new IllegalStateException("port " + port + " is in use");
                servers.put(port, this);
            }
        }
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("message type: " + type);
        return new TextMessage() {
            private String text;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String data) {
                text = data;
            }
        };
    }

    public void send(Message msg) throws IOException {
        if (closed) throw new IOException("connection closed");
        if (number.length() == 0) throw new IOException("a server connection has no destination");
        Protocol server = port == null ? null : (Protocol) servers.get(port);
        if (server != null) server.deliver(msg);
    }

    private void deliver(Message msg) {
        synchronized (inbox) {
            inbox.addElement(msg);
            inbox.notifyAll();
        }
        final MessageListener l = listener;
        if (l != null) {
            new Thread("sms listener") {
                public void run() {
                    l.notifyIncomingMessage(Protocol.this);
                }
            }.start();
        }
    }

    public Message receive() throws IOException {
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                if (closed) throw new IOException("connection closed");
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            Message msg = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return msg;
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        if (closed) throw new IOException("connection closed");
        listener = l;
    }

    public void close() {
        closed = true;
        if (number != null && number.length() == 0) servers.remove(port);
        synchronized (inbox) {
            inbox.notifyAll();
        }
    }
}
