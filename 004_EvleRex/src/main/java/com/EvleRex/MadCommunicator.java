/*
 * Performs HTTP requests on background threads and reports their results to a SmsResultListener,
 * and separately receives incoming wireless messages through one shared instance. startRequest,
 * startRequestBytes and their shorthands build an instance and start it. run opens the connection,
 * sets headers, writes any POST body, reads the response and calls onResult with the requestId, a
 * status code and data or text. The status codes used are 1 for success, 0 for HTTP or size
 * errors, 2 for cancellation, 3 when the success callback itself throws and -1 for other
 * exceptions. openMessageConnection registers the shared instance as the MessageListener so that
 * notifyIncomingMessage forwards text and binary messages.
 */
package com.EvleRex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class MadCommunicator extends Thread implements MessageListener {

    /**
     * Created on the first openMessageConnection call and reused afterwards; it serves incoming
     * messages only and is never started as a thread.
     */
    private static MadCommunicator instance = null;
    private MessageConnection messageConnection;
    private int requestId;
    /**
     * The access mode passed to Connector.open; the request shorthands use 3, which is READ_WRITE.
     */
    private int mode;
    /**
     * Filled in during run and null until the response has been read.
     */
    private byte[] responseBody;
    private String url;
    private String method;
    private String charset;
    /**
     * Each request constructor sets one of these two bodies and nulls the other; run prefers the
     * byte body.
     */
    private String body1;
    private byte[] body2;
    private String[] headerNames;
    private String[] headerValues;
    private SmsResultListener listener;
    private boolean timeouts;
    /**
     * Set by cancel, including the cancel in run's finally block. run checks it before waiting for
     * the response and when classifying exceptions.
     */
    private boolean cancelled;
    private DataInputStream input;
    private OutputStream output;
    public HttpConnection connection;
    public int responseCode;

    /**
     * Used only for the shared message-receiving instance, so the request fields keep their
     * defaults and requestId is 0.
     */
    public MadCommunicator(SmsResultListener zlistener) {
        listener = zlistener;
    }

    public MadCommunicator(int id, String zurl, String zmethod, String zbody, String zcharset, String[] zheaderNames, String[] zheaderValues, int zmode, boolean ztimeouts, SmsResultListener zlistener) {
        requestId = id;
        url = zurl;
        method = zmethod;
        charset = zcharset;
        listener = zlistener;
        body1 = zbody;
        body2 = null;
        headerNames = zheaderNames;
        headerValues = zheaderValues;
        mode = zmode;
        timeouts = ztimeouts;
        responseCode = 0;
        cancelled = false;
    }

    public MadCommunicator(int idrequest, String zurl, String zmethod, byte[] zbytes, String zcharset, String[] zheaderNames, String[] zheaderValues, int zmode, boolean ztimeouts, SmsResultListener zlistener) {
        requestId = idrequest;
        url = zurl;
        method = zmethod;
        charset = zcharset;
        listener = zlistener;
        body1 = null;
        body2 = zbytes;
        headerNames = zheaderNames;
        headerValues = zheaderValues;
        mode = zmode;
        timeouts = ztimeouts;
        responseCode = 0;
        cancelled = false;
    }

    /**
     * Closing the streams and connection from another thread makes blocked I/O in run throw, and
     * because cancelled is already true, run then reports status 2 instead of -1. Each close
     * ignores its own failure, and the field is cleared either way.
     */
    public void cancel() {
        cancelled = true;
        if (output != null) {
            try {
                output.close();
            } catch (Throwable ignored) {
            }
            output = null;
        }
        if (input != null) {
            try {
                input.close();
            } catch (Throwable ignored) {
            }
            input = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable ignored) {
            }
            connection = null;
        }
    }

    public void run() {
        connection = null;
        input = null;
        output = null;
        try {
            connection = (HttpConnection) Connector.open(url, mode, timeouts);
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            boolean contentTypeFound = false;
            String contentType = "";
            // Finds the first caller-supplied Content-Type. The loop stops at that header and is
            // bounded by the lengths of both arrays.
            for (int i = 0; headerNames != null && i < headerNames.length && i < headerValues.length && !contentTypeFound; i++) {
                if ("Content-Type".equals(headerNames[i])) {
                    contentTypeFound = true;
                    contentType = headerValues[i];
                }
            }
            if (!contentTypeFound && "POST".equals(method))
                contentType = "application/x-www-form-urlencoded";
            // A byte body is sent as given. Otherwise, a non-empty charset encodes the string in
            // that charset and suffixes the type, for example "text/plain;charset=ISO-8859-1". A
            // POST with no charset uses UTF-8 with ";charset=UTF-8", and any other method uses the
            // platform default encoding. request passes "" as the charset, so its POSTs take the
            // UTF-8 branch.
            byte[] postBody = null;
            if (body2 != null) {
                postBody = body2;
            } else if (charset != null && !"".equals(charset)) {
                contentType = contentType + ";charset=" + charset;
                postBody = body1.getBytes(charset);
            } else if ("POST".equals(method)) {
                contentType = contentType + ";charset=UTF-8";
                postBody = encodeUTF(body1);
            } else if (body1 != null) {
                postBody = body1.getBytes();
            }
            // A non-POST request with no caller Content-Type and no charset leaves contentType
            // empty, so no such header is sent.
            if (contentType.length() > 0)
                connection.setRequestProperty("Content-Type", contentType);
            // Content-Type is skipped here because it was already set above, with any charset
            // suffix.
            for (int i = 0; headerNames != null && headerValues != null && i < headerNames.length && i < headerValues.length; i++) {
                if (!"Content-Type".equals(headerNames[i]))
                    connection.setRequestProperty(headerNames[i], headerValues[i]);
            }
            // Only POST writes a body; for other methods the encoded body is built but never sent.
            if ("POST".equals(method) && postBody != null) {
                connection.setRequestProperty("Content-Length", String.valueOf(postBody.length));
                output = connection.openOutputStream();
                output.write(postBody);
            }
            // This check comes before getResponseCode, which blocks until the server answers.
            if (cancelled) {
                listener.onResult(requestId, 2, null, "");
                return;
            }
            try {
                // A failed first attempt is retried once. A second failure goes to the outer catch
                // and is reported as -1, or as 2 if the request was cancelled.
                responseCode = connection.getResponseCode();
            } catch (Exception exception) {
                responseCode = connection.getResponseCode(); //Retry
            }
            // A 404, for example, is reported as status 0 with the text "Http Error=404"; any code
            // below 400 is read as a success.
            if (responseCode >= 400) {
                if (listener != null)
                    listener.onResult(requestId, 0, null, "Http Error=" + responseCode);
                return;
            }
            if (cancelled) {
                listener.onResult(requestId, 2, null, "");
                return;
            }
            input = connection.openDataInputStream();
            int responseLength = -1;
            int offset = 0;
            int len;
            // getLength returns -1 when the server sends no length. That case, like a length of 0,
            // is read in 1024-byte blocks until end of stream.
            if ((len = (int) connection.getLength()) <= 0) {
                byte[] buffer = new byte[1024];
                // Tracing 2500 bytes: the first pass fills 1024 bytes, and the second appends them
                // (offset 1024) and fills another 1024. The third pass appends again (offset 2048)
                // and reads only 452, so the loop ends and that last block is appended below, 2500
                // bytes in all. An empty response yields a zero-length body.
                outerloop:
                while (true) {
                    if (responseLength != -1) {
                        //Concatenar Buffer en Respuesta
                        byte[] concat = new byte[offset + responseLength];
                        for (int i = 0; i < offset; i++)
                            concat[i] = responseBody[i];
                        for (int i = 0; i < responseLength; i++)
                            concat[offset + i] = buffer[i];
                        responseBody = concat;
                        offset += responseLength;
                    }
                    responseLength = 0;
                    int n = 0;
                    // Reads one byte per call into the block, stopping at 1024 bytes or at end of
                    // stream.
                    while (responseLength < 1024 && (n = input.read(buffer, responseLength, 1)) != -1)
                        responseLength += n;
                    if (responseLength != 1024)
                        break outerloop;
                }
                //Concatenar ultimo Buffer
                if (responseLength == -1) {
                    if (listener != null)
                        listener.onResult(requestId, 0, null, "Size Error");
                    return;
                }
                byte[] concat = new byte[offset + responseLength];
                for (int i = 0; i < offset; i++) concat[i] = responseBody[i];
                for (int i = 0; i < responseLength; i++) concat[offset + i] = buffer[i];
                responseBody = concat;
            } else {
                // With a known length, this reads until exactly len bytes are in the body.
                responseBody = new byte[len];
                int n = len;
                while (n > 0)
                    n -= input.read(responseBody, len - n, n);
            }
            if (listener != null) {
                try {
                    // If the listener throws while handling the success, the exception text is
                    // reported again with status 3.
                    listener.onResult(requestId, 1, responseBody, "Success");
                } catch (Exception exception) {
                    listener.onResult(requestId, 3, null, exception.toString());
                }
            }
        } catch (Exception exception) {
            if (listener != null)
                if (!cancelled) {
                    listener.onResult(requestId, -1, null, exception.toString());
                } else {
                    listener.onResult(requestId, 2, null, "");
                }
        } finally {
            // This always runs, releasing the streams and connection on every path and leaving
            // cancelled set.
            cancel();
        }
    }

    /**
     * Availability and enablement are reported as true unconditionally.
     */
    public static boolean isAvailable() {
        return true;
    }

    public static boolean isEnabled() {
        return true;
    }

    /**
     * Starts a new SmsSender thread with these arguments and returns immediately.
     */
    public static void sendAsync(int requestID, String url, String phoneNumber, SmsResultListener OnSmsResponseListener) {
        (new SmsSender(requestID, url, phoneNumber, OnSmsResponseListener)).start();
    }

    /**
     * A shorthand for startRequest with no charset, no extra headers, read-write mode and timeouts
     * on.
     */
    public static MadCommunicator request(int requestID, String url, String method, String body, SmsResultListener l) {
        return startRequest(requestID, url, method, body, "", null, null, 3, true, l);
    }

    public static MadCommunicator requestBytes(int requestID, String url, String method, byte[] body, SmsResultListener l) {
        return startRequestBytes(requestID, url, method, body, "", null, null, 3, true, l);
    }

    /**
     * Returns the started thread so the caller can cancel it or read responseCode.
     */
    public static MadCommunicator startRequest(int requestID, String url, String method, String body, String charset, String headerNames[], String headerValues[], int mode, boolean timeout, SmsResultListener OnSmsResponseListener) {
        MadCommunicator mc = new MadCommunicator(requestID, url, method, body, charset, headerNames, headerValues, mode, timeout, OnSmsResponseListener);
        mc.start();
        return mc;
    }

    public static MadCommunicator startRequestBytes(int requestID, String url, String method, byte[] body, String charset, String headerNames[], String headerValues[], int mode, boolean timeout, SmsResultListener OnSmsResponseListener) {
        MadCommunicator mc = new MadCommunicator(requestID, url, method, body, charset, headerNames, headerValues, mode, timeout, OnSmsResponseListener);
        mc.start();
        return mc;
    }

    /**
     * The listener is taken only when the shared instance is first created, and later calls keep
     * the first listener. Any previous connection is detached and closed before url is opened. If
     * opening fails, false is returned and no connection is left.
     */
    public static boolean openMessageConnection(String url, SmsResultListener OnSmsResponseListener) {
        if (instance == null)
            instance = new MadCommunicator(OnSmsResponseListener);
        if (instance.messageConnection != null) {
            try {
                instance.messageConnection.setMessageListener(null);
                instance.messageConnection.close();
            } catch (Exception ignored) {
            }
            instance.messageConnection = null;
        }
        try {
            instance.messageConnection = (MessageConnection) Connector.open(url);
            instance.messageConnection.setMessageListener(instance);
            return true;
        } catch (Exception exception) {
            System.out.println("MADCommunicator: " + exception.toString());
        }
        return false;

    }

    /**
     * Called by the platform when a message arrives, and receive reads it here. Text goes to the
     * listener with id -2 and binary payloads with id -3, both with status 1; other message types
     * are dropped. A failing listener gets status 3, and a failing receive gets id -1 and status
     * -1.
     */
    public void notifyIncomingMessage(MessageConnection conn) {
        if (listener == null)
            return;
        try {
            Message msg = conn.receive();
            try {
                if (msg instanceof TextMessage) {
                    String text = ((TextMessage) msg).getPayloadText();
                    listener.onResult(-2, 1, null, text);
                } else if (msg instanceof BinaryMessage) {
                    byte[] data = ((BinaryMessage) msg).getPayloadData();
                    listener.onResult(-3, 1, data, "");
                }
            } catch (Exception exception) {
                listener.onResult(requestId, 3, null, exception.toString());
            }
        } catch (Exception exception) {
            listener.onResult(-1, -1, null, exception.toString());
        }
    }

    // UTF-8 bytes of the string
    private static byte[] encodeUTF(String s) throws IOException {
        return s.getBytes("UTF-8");
    }

}
