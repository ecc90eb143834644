/*
 * Tests the Bluetooth layer on the BlueCove emulator. The first test starts an emulator server on
 * a free port and runs BluetoothClient as an SPP server in this JVM. A child JVM runs Example as a
 * client, and the test checks both sides' event logs, an L2CAP server URL, URL building from
 * service records and ConnectionManager's counting. The second test checks
 * BluetoothConnectionHandler's framing: a five-digit decimal length, then the payload. Listener
 * calls are captured by a dynamic proxy as strings like "onStatus -1 1", which the assertions
 * compare or search for.
 */
package com.EvleRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.bluetooth.DataElement;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;

import org.junit.Test;

public class BluetoothTest {
    /** A listener of the given interface that writes down each call as "method arg arg ...". */
    static <T> T recorder(Class<T> type, final List<String> calls, final InvocationHandler then) {
        // Every call made through the proxy is logged, including Object methods the proxy
        // forwards. Only Integer and byte[] arguments are written, so a device or String argument
        // leaves no trace: a data event becomes e.g. "onDeviceData -41 1 hello".
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                StringBuilder call = new StringBuilder(m.getName());
                // A method with no parameters arrives with null args, which is treated as an empty
                // array.
                for (Object a : args == null ? new Object[0] : args)
                    if (a instanceof Integer || a instanceof byte[])
                        call.append(' ').append(a instanceof byte[] ? new String((byte[]) a) : a);
                calls.add(call.toString());
                // The call is logged before the optional handler reacts, so a reply the handler
                // triggers can never be seen in the log ahead of its cause.
                return then == null ? null : then.invoke(proxy, m, args);
            }
        }));
    }

    static void waitFor(final List<String> calls, final String call) throws Exception {
        // The callable answers null rather than false while the entry is missing. An entry must
        // match a whole logged call, so "onServerStarted 1" does not match a longer string.
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() { return calls.contains(call) ? true : null; }
        });
    }

    @Test(timeout = 180000)
    public void aServerAndAClientInAnotherProcessConnectExchangeMessagesAndDisconnect() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the
        // emulator can bind it, and the same number is handed to both JVMs as the RMI registry
        // port.
        ServerSocket free = new ServerSocket(0);
        String port = "" + free.getLocalPort();
        free.close();
        // These properties are set before BluetoothClient.getInstance, so the in-process stack
        // finds the emulator started on the next line.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        com.intel.bluetooth.emu.EmuServer.main(new String[] {"--port", port});

        // Callbacks arrive on Bluetooth threads while the test thread reads the list in waitFor,
        // hence the synchronized wrapper.
        final List<String> server = Collections.synchronizedList(new ArrayList<String>());
        final BluetoothClient bluetooth = BluetoothClient.getInstance();
        bluetooth.setListener(recorder(BluetoothEvents.class, server, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                // the server answers each message it receives
                if (m.getName().equals("onDeviceData") && (Integer) args[1] == BluetoothEvents.ERROR_IO_READ)
                    bluetooth.sendToDevice((RemoteDevice) args[0], ("got: " + new String((byte[]) args[3])).getBytes());
                return null;
            }
        }));
        // The expected URL shows the four false flags as master, encrypt, authorize and
        // authenticate, and MTUs of -1 add no MTU parameters.
        bluetooth.connectService(Example.SERVICE, BluetoothClient.TRANSPORT_SPP, "EvleRex", false, false, false, false, -1, -1);
        waitFor(server, "onServerStarted 1");
        assertEquals("btspp://localhost:2d26618601fb47c28d9f10b8ec891363;name=EvleRex;master=false;encrypt=false;authorize=false;authenticate=false",
                Phone.field(Phone.field(bluetooth, "connector"), "url"));

        // Surefire's test class path is preferred so the child sees the test classes and the
        // emulator; outside Maven java.class.path is used.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process client = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + port,
                "com.EvleRex.Example", "bt-client").redirectErrorStream(true).start();
        InputStream out = client.getInputStream();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is drained to end of stream before waitFor, and the full text becomes the message
        // of the exit-code assertion.
        for (int b; (b = out.read()) != -1;) printed.write(b);
        String seen = printed.toString();
        assertEquals(seen, 0, client.waitFor());
        // Each event only has to occur somewhere in the printed text; their order is not checked.
        for (String event : new String[] {"onDeviceFound", "onStatus -1 1", "onServiceRegistered btspp://", "onStatus -3 1",
                "onRecordStatus -20 1", "onRecordData -40 1", "onRecordData -41 1 got: hello",
                "onRecordData -41 1 got: a second, longer message", "onRecordStatus -21 1"})
            assertTrue(event + " in\n" + seen, seen.contains(event));

        // Server events arrive asynchronously, so the test waits for this last one before checking
        // the rest of the log.
        waitFor(server, "onDeviceStatus -22 1");
        assertTrue(server.toString(), server.containsAll(java.util.Arrays.asList("onDeviceStatus -20 1", "onDeviceData -41 1 hello",
                "onDeviceData -41 1 a second, longer message", "onDeviceData -40 1")));

        // the server closed, an L2CAP one starts with its MTUs in the URL
        bluetooth.disconnect();
        // Clearing the log keeps waitFor from matching the first server's "onServerStarted 1".
        server.clear();
        bluetooth.connectService(Example.SERVICE, BluetoothClient.TRANSPORT_L2CAP, "EvleRex", false, false, false, false, 512, 512);
        waitFor(server, "onServerStarted 1");
        assertTrue(((String) Phone.field(Phone.field(bluetooth, "connector"), "url")).startsWith("btl2cap://localhost:"));
        // The MTUs of 512 passed to connectService come back as receiveMTU and transmitMTU at the
        // end of the URL.
        assertTrue(((String) Phone.field(Phone.field(bluetooth, "connector"), "url")).endsWith(";receiveMTU=512;transmitMTU=512"));
        assertTrue(bluetooth.getServiceRecord().getConnectionURL(0, false).startsWith("btl2cap://"));
        bluetooth.disconnect();

        // an outgoing link takes its URL from the record: RFCOMM channel in decimal, else the PSM in hex
        BluetoothConnectionHandler spp = new BluetoothConnectionHandler(null, null, record(3, 5), ";master=true");
        // record(3, 5) has an RFCOMM entry, so the link uses btspp with channel 5 as the port and
        // the host device's address; the resulting transport is 2.
        assertEquals("btspp 0B1000000001 5 2", Phone.field(spp, "protocol") + " " + Phone.field(spp, "address") + " "
                + Phone.field(spp, "port") + " " + spp.transport);
        // With channel 0 there is no RFCOMM entry, so PSM 4097 is used in hex: 4097 = 0x1001,
        // giving port "1001" and transport 1.
        BluetoothConnectionHandler l2cap = new BluetoothConnectionHandler(null, null, record(4097, 0), "");
        assertEquals("btl2cap 1001 1", Phone.field(l2cap, "protocol") + " " + Phone.field(l2cap, "port") + " " + l2cap.transport);

        // connections that come and go do not use up the device's limit
        ConnectionManager manager = new ConnectionManager(bluetooth, bluetooth);
        assertTrue(manager.maxConnections > 0);
        // The loop runs one more time than the limit, so any count that disconnect failed to lower
        // would pass maxConnections; the final 0 shows each disconnect undid its connect.
        for (int i = 0; i <= manager.maxConnections; i++) {
            manager.onConnected(spp);
            assertTrue(manager.isConnected(spp.serviceRecord));
            manager.disconnect(spp.serviceRecord);
        }
        assertEquals(0, manager.connectionCount);
    }

    /** A stream link that reads the given bytes, then ends. */
    static StreamConnection link(final byte[] in) {
        // Only the plain streams carry data: input ends after the given bytes, output is
        // discarded, and the data-stream variants return null.
        return new StreamConnection() {
            public InputStream openInputStream() { return new ByteArrayInputStream(in); }
            public OutputStream openOutputStream() { return new ByteArrayOutputStream(); }
            public java.io.DataInputStream openDataInputStream() { return null; }
            public java.io.DataOutputStream openDataOutputStream() { return null; }
            public void close() { }
        };
    }

    /**
     * The handler's run loop works on its own thread and ends when the stub input runs out; join
     * waits at most 10 s, and the calls logged by then are returned.
     */
    static List<String> receive(String bytes) throws Exception {
        List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        BluetoothConnectionHandler handler = new BluetoothConnectionHandler(null, link(bytes.getBytes()),
                recorder(ConnectionListener.class, calls, null));
        Thread reader = new Thread(handler);
        reader.start();
        reader.join(10000);
        return calls;
    }

    @Test(timeout = 60000)
    public void framesCarryAFiveDigitLengthAndABrokenFrameIsAFailedDisconnect() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // "hello" has length 5, giving "00005hello"; an empty payload is just the header "00000".
        BluetoothConnectionHandler.sendStreamFor(null, sent, "hello".getBytes());
        BluetoothConnectionHandler.sendStreamFor(null, sent, new byte[0]);
        assertEquals("00005hello00000", sent.toString());
        try {
            // 65532 is one past the 65531-byte limit, so the send is rejected with
            // IllegalArgumentException.
            BluetoothConnectionHandler.sendStreamFor(null, sent, new byte[65532]);
            throw new AssertionError("a frame over 65531 bytes was sent");
        } catch (IllegalArgumentException expected) {
        }

        // Two whole frames then end of stream: each payload is delivered, then a normal
        // disconnect.
        assertEquals("[onConnecting, onDataReceived hello, onDataReceived abc, onDisconnected]", receive("00005hello00003abc").toString());
        // The second header claims 10 bytes but only 3 follow, so "abc" is never delivered and the
        // handler reports onDisconnectFailed.
        assertEquals("[onConnecting, onDataReceived hello, onDisconnectFailed]", receive("00005hello00010abc").toString());
    }

    /** A service record whose protocol list is L2CAP (psm) and, with channel > 0, RFCOMM (channel). */
    static ServiceRecord record(final long psm, final long channel) {
        // The list mirrors an SDP protocol descriptor list: one sequence per protocol, each a UUID
        // followed by its parameter (PSM as U_INT_2, channel as U_INT_1).
        final DataElement protocols = new DataElement(DataElement.DATSEQ);
        DataElement l2cap = new DataElement(DataElement.DATSEQ);
        l2cap.addElement(new DataElement(DataElement.UUID, new UUID(0x0100)));
        l2cap.addElement(new DataElement(DataElement.U_INT_2, psm));
        protocols.addElement(l2cap);
        if (channel > 0) {
            DataElement rfcomm = new DataElement(DataElement.DATSEQ);
            rfcomm.addElement(new DataElement(DataElement.UUID, new UUID(0x0003)));
            rfcomm.addElement(new DataElement(DataElement.U_INT_1, channel));
            protocols.addElement(rfcomm);
        }
        // An anonymous subclass is used because RemoteDevice's constructor is protected.
        final RemoteDevice host = new RemoteDevice("0B1000000001") { };
        return (ServiceRecord) Proxy.newProxyInstance(ServiceRecord.class.getClassLoader(), new Class<?>[] {ServiceRecord.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        // getAttributeValue returns the protocol list whatever attribute id is
                        // asked for; getHostDevice returns the host, and every other method
                        // returns null.
                        return m.getName().equals("getAttributeValue") ? protocols : m.getName().equals("getHostDevice") ? host : null;
                    }
                });
    }
}
