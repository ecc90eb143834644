/*
 * A command-line program that runs one role of the communication library, chosen by its first
 * argument. After starting the library calls for that role, the main thread blocks in `await`
 * until enough callback lines with a given prefix have arrived. Every listener callback formats
 * its arguments into one line, prints it and appends it to `events` through `event`. The main
 * thread and the callback threads share `events`, guarded by this object's monitor.
 */
package com.EvleRex;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * The README's example: the program's communication library used by a caller. One role a run:
 * sms, http URL, contacts, bt-emulator, bt-server, bt-client (the Bluetooth roles are three
 * processes: the emulator server, then the two devices).
 */
public class Example implements SmsResultListener, BluetoothEvents {
    /**
     * The false argument makes this a full 128-bit UUID rather than a short one.
     */
    static final UUID SERVICE = new UUID("2d26618601fb47c28d9f10b8ec891363", false);

    /**
     * Lines are only ever appended, never removed, so each `await` counts every matching event
     * since the start of the run.
     */
    private final Vector events = new Vector();
    private BluetoothClient bluetooth;

    public static void main(String[] args) throws Exception {
        Example example = new Example();
        // With no argument the role is empty, matches no branch, and the program exits at once.
        String role = args.length > 0 ? args[0] : "";
        if (role.equals("sms")) {
            MadCommunicator.openMessageConnection("sms://:5000", example);
            new SmsSender(1, "Hello from EvleRex", "+15550100:5000", example).start();
            MadCommunicator.sendAsync(2, "A second, longer message", "+15550100:5000", example);
            // The prefix matches `onResult` lines, which begin with the id followed by the status.
            example.await("-2 1", 2);
        } else if (role.equals("http")) {
            MadCommunicator.request(1, args[1], "GET", null, example);
            MadCommunicator.request(2, args[1], "POST", "score=123", example);
            // An empty prefix matches every line, so this waits for any two events of any kind.
            example.await("", 2);
        } else if (role.equals("contacts")) {
            PimContacts.addContact("Ada", "Lovelace", "+15550100");
            PimContacts.addContact("Alan", "Turing", "+15550101");
            PimContacts.addContact("Grace", "Hopper", "+15550102");
            PimContacts.modifyPhoneNumber(1, "+15550101", "+15550111");
            PimContacts.removeContact(0);
            for (int i = 0; i < PimContacts.getContactCount(); i++)
                System.out.println(i + " " + PimContacts.getContactName(i) + " " + PimContacts.getContactSecondName(i)
                        + " " + PimContacts.getContactPhones(i)[0]);
            System.out.println("found " + PimContacts.searchContacts(null, null, "+15550102")[0]);
        } else if (role.equals("bt-emulator")) {
            com.intel.bluetooth.emu.EmuServer.main(new String[0]);
            return; // the emulator server runs until it is stopped
        } else if (role.equals("bt-server")) {
            example.bluetooth = BluetoothClient.getInstance();
            example.bluetooth.setListener(example);
            example.bluetooth.connectService(SERVICE, BluetoothClient.TRANSPORT_SPP, "EvleRex", false, false, false, false, -1, -1);
            example.await("onDeviceStatus -22", 1);
            example.bluetooth.disconnect();
        } else if (role.equals("bt-client")) {
            BluetoothClient bt = example.bluetooth = BluetoothClient.getInstance();
            bt.setListener(example);
            bt.startInquiry(BluetoothClient.GIAC_ACCESS_CODE);
            example.await("onStatus -1", 1);
            // With no device found the program exits before building the device array.
            if (bt.devices.isEmpty()) {
                System.out.println("no device found");
                System.exit(0);
            }
            // The found devices are copied out of the `Vector` into an array, which is what
            // `searchServices` takes.
            RemoteDevice[] devices = new RemoteDevice[bt.devices.size()];
            bt.devices.copyInto(devices);
            bt.searchServices(null, new UUID[] {SERVICE}, devices);
            example.await("onStatus -3", 1);
            // Only the first service record found is registered and used.
            ServiceRecord record = (ServiceRecord) bt.serviceRecords.elementAt(0);
            bt.registerService(record, false, false, false, -1, -1);
            example.await("onRecordStatus -20 1", 1);
            bt.updateServiceData(record, "hello".getBytes());
            example.await("onRecordData -41", 1);
            bt.updateServiceData(record, "a second, longer message".getBytes());
            // The count is 2 because the first `onRecordData -41` line is still in the list, so
            // the second message needs a total of two.
            example.await("onRecordData -41", 2);
            bt.unregisterService(record);
            example.await("onRecordStatus -21", 1);
        }
        System.exit(0);
    }

    /** Waits until count events starting with prefix have been seen. */
    synchronized void await(String prefix, int count) throws InterruptedException {
        // The wait is capped at 60 seconds, after which an `IllegalStateException` names the
        // prefix that never came.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            int seen = 0;
            // Matches are recounted from the start of the list on every pass.
            for (int i = 0; i < events.size(); i++) if (((String) events.elementAt(i)).startsWith(prefix)) seen++;
            if (seen >= count) return;
            // `wait` releases the monitor so that `event` can append. Its `notifyAll` wakes this
            // loop early, and the 100 ms limit makes the loop recheck the deadline.
            wait(100);
        }
        throw new IllegalStateException("no " + prefix);
    }

    /**
     * This is synchronized on the same monitor as `await`, so appending and counting never
     * overlap.
     */
    synchronized void event(String line) {
        System.out.println(line);
        events.addElement(line);
        notifyAll();
    }

    /**
     * Null data becomes an empty field, so the line still has four space-separated parts.
     */
    public void onResult(int id, int status, byte[] data, String msg) {
        event(id + " " + status + " " + (data == null ? "" : new String(data)) + " " + msg);
    }

    public void onStatus(int event, int clients) { event("onStatus " + event + " " + clients); }
    public void onError(int event, Exception e) { event("onError " + event + " " + e); }
    public void onDeviceFound(RemoteDevice device, DeviceClass deviceClass) { event("onDeviceFound " + device.getBluetoothAddress()); }
    public void onServiceRegistered(ServiceRecord sr) { event("onServiceRegistered " + sr.getConnectionURL(0, false)); }
    public void onServerStarted(int mode) { event("onServerStarted " + mode); }
    public void onServerError(Exception e) { event("onServerError " + e); }
    public void onRecordStatus(ServiceRecord sr, int event, int clients) { event("onRecordStatus " + event + " " + clients); }
    public void onRecordError(ServiceRecord sr, int event, Exception e) { event("onRecordError " + event + " " + e); }
    public void onDeviceStatus(RemoteDevice device, int event, int clients) { event("onDeviceStatus " + event + " " + clients); }
    public void onDeviceError(RemoteDevice device, int event, Exception e) { event("onDeviceError " + event + " " + e); }
    public void onRecordFailure(ServiceRecord sr, int event, Exception e) { event("onRecordFailure " + event + " " + e); }
    public void onDeviceFailure(RemoteDevice device, int event, Exception e) { event("onDeviceFailure " + event + " " + e); }

    public void onRecordData(ServiceRecord sr, int event, int clients, byte[] data) {
        event("onRecordData " + event + " " + clients + " " + (data == null ? "" : new String(data)));
    }

    /**
     * The data field is handled the same way here as in `onRecordData`.
     */
    public void onDeviceData(RemoteDevice device, int event, int clients, byte[] data) {
        event("onDeviceData " + event + " " + clients + " " + (data == null ? "" : new String(data)));
        // the server answers each message it receives
        if (event == ERROR_IO_READ) bluetooth.sendToDevice(device, ("got: " + new String(data)).getBytes());
    }
}
