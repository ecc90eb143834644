/*
 * Keeps the set of Bluetooth service connections, matching devices by host address, limits them to
 * the local device's reported maximum, and turns handler callbacks into status, data and error
 * reports on context.listener. connect creates a BluetoothConnectionHandler and holds it in
 * pending until onConnected moves it to connections or onConnectFailed drops it. sendData queues
 * bytes on the connected handler for a record, while disconnect and onDisconnected close a handler
 * and remove it through removeConnection.
 */
package com.EvleRex;

import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;

// Listener codes: -20 connect, -21 disconnect requested, -22 disconnected,
// -40 data sent, -41 data received; status is 1 on success and 0 on failure.
class ConnectionManager implements ConnectionListener {


    /**
     * Client whose listener receives every report and which each new handler is given.
     */
    private final BluetoothClient context;
    private BluetoothClient owner;

    public Vector connections;

    /**
     * Handlers started by connect that have not yet reported success or failure.
     */
    private final Vector pending = new Vector();

    /**
     * Count of established connections; onConnected raises it and removeConnection lowers it.
     */
    public int connectionCount;

    /**
     * Message ids increase on every sendData call, even when no handler matches the record.
     */
    private int nextId;

    /**
     * Stays 0 when the property is missing or not a number, and then every connect is refused
     * because 0 + 0 + 1 > 0.
     */
    public int maxConnections;

    ConnectionManager(BluetoothClient context, BluetoothClient Client) {
        this.context = context;
        nextId = 0;
        connectionCount = 0;
        maxConnections = 0;
        connections = new Vector();
        String max = LocalDevice.getProperty("bluetooth.connected.devices.max");
        try {
            maxConnections = Integer.parseInt(max);
        } catch (NumberFormatException e) {
            maxConnections = 0;
            System.out.println("problem while getting maximum number of connections");
        }
    }

    public void connect(ServiceRecord record, String scenario) {
        // connectionCount grows in onConnected and drops in removeConnection; handlers still
        // connecting are held in pending and counted against the limit too.
        if (connectionCount + pending.size() + 1 > maxConnections) {
            // With a maximum of 7, five connected and one pending, 5 + 1 + 1 = 7 passes; a further
            // request gives 8 and is refused with only a console message and no listener report.
            System.out.println("Too many selected. This device can connect to at most " + maxConnections + " other devices");
            return;
        }
        // Matching is by the host's Bluetooth address. A handler appears in connections only after
        // onConnected, so a device still connecting is found in pending.
        if (isConnected(record) || isPending(record)) {
            System.out.println("problem while connecting to service: already connected");
            // A duplicate request is reported as a failed connect status: code -20 with status 0.
            context.listener.onRecordStatus(record, -20, 0);

            return;
        }
        // The handler is kept in pending here; onConnected adds it to connections once the link is up.
        BluetoothConnectionHandler connection = new BluetoothConnectionHandler(context, this, record, scenario);
        pending.addElement(connection);
        connection.start2();
    }

    private boolean isPending(ServiceRecord record) {
        String address = record.getHostDevice().getBluetoothAddress();
        for (int i = 0; i < pending.size(); i++) {
            BluetoothConnectionHandler connection = (BluetoothConnectionHandler) pending.elementAt(i);
            if (connection.serviceRecord.getHostDevice().getBluetoothAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    public void init() {

    }

    /**
     * Checks only established handlers; a device that is still connecting gives false here.
     */
    public boolean isConnected(ServiceRecord record) {
        boolean isConnected = false;
        BluetoothConnectionHandler connection;

        if (connections != null && connections.size() > 0) {
            for (int i = 0; i < connections.size(); i++) {
                connection = (BluetoothConnectionHandler) connections.elementAt(i);
                if (connection.serviceRecord.getHostDevice().getBluetoothAddress().equals(record.getHostDevice().getBluetoothAddress())) {
                    isConnected = true;
                    break;
                }
            }
        }

        return isConnected;
    }

    /**
     * Only established handlers are matched, so for a pending or unknown device nothing is closed
     * or reported. A match is closed, removed and reported with code -21 and status 1.
     */
    public void disconnect(ServiceRecord record) {
        BluetoothConnectionHandler connection;
        if (connections != null && connections.size() > 0) {
            for (int i = 0; i < connections.size(); i++) {
                connection = (BluetoothConnectionHandler) connections.elementAt(i);
                if (connection.serviceRecord.getHostDevice().getBluetoothAddress().equals(record.getHostDevice().getBluetoothAddress())) {
                    connection.close();
                    removeConnection(connection);
                    context.listener.onRecordStatus(record, -21, 1);
                    break;
                }
            }
        }
    }

    public void sendData(ServiceRecord record, byte[] data) {
        Integer msgId = new Integer(nextId++);
        int connSize = -1;
        for (int i = 0; i < connections.size(); i++) {
            // Unlike the address checks elsewhere, this compares ServiceRecord references, so data
            // for a different record object of the same device is dropped without any report.
            if (((BluetoothConnectionHandler) connections.elementAt(i)).serviceRecord == record) {
                connSize = i;
                break;
            }
        }
        if (connSize != -1) {
            BluetoothConnectionHandler scenario = (BluetoothConnectionHandler) connections.elementAt(connSize);
            scenario.enqueue(msgId, data);
        }
    }

    /**
     * connectionCount drops on every call, whether or not the handler was in connections.
     */
    public void removeConnection(BluetoothConnectionHandler connection) {
        connections.removeElement(connection);
        connectionCount--;
    }

    /**
     * Moves the handler from pending to connections and reports code -20 with status 1.
     */
    public void onConnected(BluetoothConnectionHandler connection) {
        pending.removeElement(connection);
        connections.addElement(connection);
        connectionCount++;
        
        context.listener.onRecordStatus(connection.serviceRecord, -20, 1);
    }

    public void onConnectFailed(BluetoothConnectionHandler connection, Exception e) {
        // Leaving pending lets the same address be tried again.
        pending.removeElement(connection);
        context.listener.onRecordError(connection.serviceRecord, -20, e);
    }

    public void onConnecting(BluetoothConnectionHandler connection) {

    }

    public void onMessage(BluetoothConnectionHandler connection, String message) {

    }

    public void onDataReceived(BluetoothConnectionHandler connection, byte[] data) {
        context.listener.onRecordData(connection.serviceRecord, -41, 1, data);
    }

    /**
     * The message id is not passed on; success is reported as code -40 with no data.
     */
    public void onSent(BluetoothConnectionHandler connection, Integer msgId) {
         context.listener.onRecordData(connection.serviceRecord, -40, 1, null);
    }

    public void onSendFailed(BluetoothConnectionHandler connection, Integer msgId, Exception e) {

    }

    public void onDisconnected(BluetoothConnectionHandler connection) {
        // The record is read before close so the report still names the device.
        ServiceRecord serviceRecord = connection.serviceRecord;
        connection.close();
        removeConnection(connection);
        context.listener.onRecordStatus(serviceRecord, -22, 1);
    }


    /**
     * The handler stays in connections and connectionCount is unchanged; only an error with code
     * -22 is reported.
     */
    public void onDisconnectFailed(BluetoothConnectionHandler connection, Exception e) {
        context.listener.onRecordError(connection.serviceRecord, -22, e);
    }
}
