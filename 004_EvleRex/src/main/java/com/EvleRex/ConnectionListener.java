/*
 * Declares the callbacks a BluetoothConnectionHandler raises as its connection moves through
 * connecting, connected, data received, message sent or failed, and disconnected;
 * ConnectionManager implements them and relays most to its client's listener.
 */
package com.EvleRex;

interface ConnectionListener {

    public void onConnected(BluetoothConnectionHandler connection);

    public void onConnectFailed(BluetoothConnectionHandler connection, Exception e);

    public void onConnecting(BluetoothConnectionHandler connection);

    public void onMessage(BluetoothConnectionHandler connection, String message);

    public void onDataReceived(BluetoothConnectionHandler connection, byte[] data);

    public void onSent(BluetoothConnectionHandler connection, Integer msgId);

    public void onSendFailed(BluetoothConnectionHandler connection, Integer msgId, Exception e);

    public void onDisconnected(BluetoothConnectionHandler connection);

    public void onDisconnectFailed(BluetoothConnectionHandler connection, Exception e);
}
