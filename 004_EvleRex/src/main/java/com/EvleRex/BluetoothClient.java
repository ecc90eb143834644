package com.EvleRex;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Shared JSR-82 client. It runs a device inquiry or a batch of service searches on a worker thread
 * and reports through listener. Incoming connections go through BluetoothServer, and registered
 * services go through ConnectionManager.
 */
public class BluetoothClient implements Runnable, DiscoveryListener {

    private static final int MAX_PASSKEY = 48;
    private static final int MAX_RETRIES = 5;
    private static final int MASK_16BIT = 0xFFFB;
    /**
     * Mode du thread : recherche de peripheriques.
     */
    private static final byte MODE_INQUIRY = 0;
    /**
     * Mode du thread : recherche de services.
     */
    private static final byte MODE_SEARCH = 1;
    public static final boolean DEBUG = false;
    /**
     * Identifiant de transport L2CAP.
     */
    public static final int TRANSPORT_L2CAP = 1;
    /**
     * Identifiant de transport SPP.
     */
    public static final int TRANSPORT_SPP = 2;
    /**
     * Code d'acces utilise pour la recherche de peripheriques.
     */
    public static final int GIAC_ACCESS_CODE = 0x9E8B33;
    /**
     * Autre code d'acces reserve pour une recherche limitee.
     */
    public static final int LIAC_ACCESS_CODE = 0x9E8B00;
    /**
     * Instance unique partagee par l'application.
     */
    private static BluetoothClient instance = null;
    /**
     * Liste des peripheriques distants decouverts.
     */
    public Vector devices;
    public Vector deviceClasses;
    /**
     * Identifiants des recherches de services en cours.
     */
    private int[] searchIds;
    /**
     * Liste des enregistrements de services retournes par le systeme.
     */
    public Vector serviceRecords;
    /**
     * Thread utilise pour executer les traitements Bluetooth asynchrones.
     */
    private Thread worker;
    /**
     * Traitement execute par le thread : recherche de peripheriques ou de services.
     */
    private byte mode;
    /**
     * Agent Bluetooth utilise pour les recherches et annuaires de services.
     */
    private DiscoveryAgent discoveryAgent;
    /**
     * Code d'acces utilise pour la recherche Bluetooth courante.
     */
    private int inquiryAccessCode = GIAC_ACCESS_CODE;
    /**
     * UUID recherches sur les peripheriques distants.
     */
    private UUID[] searchUuids;
    /**
     * Attributs Bluetooth demandes lors de la recherche des services.
     */
    private int[] attrIds;
    private Vector pendingDevices;
    /**
     * Indique qu'une annulation de recherche de services a ete demandee.
     */
    private boolean searchCancelled = false;
    /**
     * Nombre maximal de recherches simultanees autorise par le peripherique.
     */
    private int maxServiceSearches = 0;
    /**
     * Nom Bluetooth local du terminal.
     */
    public static String localName = "";
    public static String localAddress = "";
    /**
     * Destinataire des notifications Bluetooth.
     */
    public BluetoothEvents listener;
    public boolean busy = false;
    public boolean inquiring = false;
    public int pendingSearches = 0;
    public int lastError;
    private ConnectionManager registrar;
    /**
     * Serveur Bluetooth utilise pour les connexions entrantes.
     */
    private BluetoothServer connector = new BluetoothServer(this);

    // Memorise les identifiants de recherche retournes par la pile Bluetooth MIDP.
    private void storeSearchId(int searchId) {
        // When every slot is taken the id is not recorded, and cancelServiceSearch can then never
        // cancel that search.
        for (int i = 0; i < searchIds.length; i++) {
            if (searchIds[i] == -1) {
                searchIds[i] = searchId;
                break;
            }
        }
    }

    // Retire un identifiant de recherche termine de la liste suivie.
    private void releaseSearchId(int searchId) {
        // Frees only the first matching slot; an unknown id leaves the table unchanged.
        for (int i = 0; i < searchIds.length; i++) {
            if (searchIds[i] == searchId) {
                searchIds[i] = -1;
                break;
            }
        }
    }

    // Recupere l'agent de decouverte s'il n'a pas encore pu etre obtenu.
    private DiscoveryAgent getAgent() {
        if (discoveryAgent == null) {
            try {
                discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            } catch (BluetoothStateException e) {
                System.out.println("Couldn't get a discovery agent: '" + e.getMessage() + "'");
            }
        }
        return discoveryAgent;
    }

    public boolean isPowerOn() throws BluetoothStateException {
        LocalDevice localDevice = LocalDevice.getLocalDevice();
        return localDevice.isPowerOn();
    }

    /**
     * On failure this returns the exception text instead of a value, so callers cannot tell an
     * error from a real property.
     */
    public static String getDeviceProperty(String key) {
        String value;
        try {
            value = LocalDevice.getProperty(key);
        } catch (Exception e) {
            System.out.println("getDeviceProperty " + e);
            value = e.toString();
        }
        return value;
    }

    // Initialise le client Bluetooth MIDP, recupere les informations locales et prepare les recherches.
    private BluetoothClient() {
        if (inquiring || pendingSearches > 0) {
            cancelAllOperations();
        }

        // Lecture du mode de decouvrabilite; les erreurs sont ignorees.
        try {
            LocalDevice.getLocalDevice().getDiscoverable();
        } catch (BluetoothStateException e) {
        }

        // Retrieval of the client Bluetooth address and device Name
        try {
            localAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
            localName = LocalDevice.getLocalDevice().getFriendlyName();
        } catch (BluetoothStateException e) {
            System.out.println("problem while getting client Bluetooth address and device Name");
        }

        // Obtention de l'agent de decouverte/service
        getAgent();

        // Obtention de la valeur maximale des recherches de service
        try {
            // If the property is missing or not numeric, maxServiceSearches stays 0 and searchIds
            // is empty. In that case the throttle in run never waits, because the count is already
            // 1 when first compared.
            maxServiceSearches = Integer.parseInt(LocalDevice.getProperty("bluetooth.sd.trans.max"));
        } catch (NumberFormatException e) {
            System.out.println("Error while getting the maximum number of service searches: '" + e.getMessage() + "'");
        }

        searchIds = new int[maxServiceSearches];
        for (int i = 0; i < maxServiceSearches; i++) {
            searchIds[i] = -1;
        }

        // Création des vecteurs
        devices = new Vector();
        deviceClasses = new Vector();
        pendingDevices = new Vector();
        serviceRecords = new Vector();
        pendingSearches = 0;
    }

    /**
     * Built on first call; the constructor queries the local device at that point.
     */
    public static BluetoothClient getInstance() {
        if (instance == null) {
            instance = new BluetoothClient();
        }
        return instance;
    }

    // Enregistre le destinataire des notifications Bluetooth.

    public void setListener(BluetoothEvents list) {
        // Every callback dereferences listener, so set it before starting any inquiry, search or
        // connection.
        instance.listener = list;
    }

    // Relaie vers le destinataire une notification d'etat (toujours avec la valeur 1).
    final void notifyStatus(int id) {
        listener.onServerStarted(1);
    }

    // Routage des erreurs Bluetooth vers le destinataire.
    final void notifyError(Exception e) {
        listener.onServerError(e);
    }

    // Point d'entree du thread BluetoothClient. Lance soit une recherche de peripheriques, soit une recherche de services selon l'etat actuel.
    public void run() {
        // Recherche de peripherique
        if (mode == MODE_INQUIRY) {
            // This wait is released by notifyAll in inquiryCompleted.
            try {
                getAgent().startInquiry(inquiryAccessCode, this);
                // Attente de la fin
                synchronized (this) {
                    while (inquiring) {
                        try {
                            wait();
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("Unable to find devices to search: '" + e.getMessage() + "'");
                inquiring = false;
                if (pendingSearches == 0) {
                    busy = false;
                }
                listener.onError(-1, e);
            }
        }

        // Recherche de service
        if (mode == MODE_SEARCH) {

            try {
                synchronized (this) {
                    // Holds the monitor while issuing searches. wait() releases it so
                    // serviceSearchCompleted can decrement the count and notify, keeping at most
                    // maxServiceSearches searches outstanding. A device is removed only after its
                    // search has started.
                    while (pendingDevices.size() > 0) {
                        RemoteDevice d = (RemoteDevice) pendingDevices.elementAt(0);
                        int id = getAgent().searchServices(attrIds, searchUuids, d, this);
                        storeSearchId(id);
                        pendingDevices.removeElementAt(0);
                        pendingSearches++;
                        // Attente si le maximum de recherche de service est atteint
                        if (pendingSearches == maxServiceSearches) {
                            try {
                                wait();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // Attente de la fin des recherches
                synchronized (this) {
                    while (pendingSearches > 0) {
                        try {
                            wait();
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
                // Error codes follow onStatus: -1 for inquiry, -3 for service search.
                synchronized (this) {
                    pendingDevices.removeAllElements();
                    if (pendingSearches == 0 && !inquiring) {
                        busy = false;
                    }
                }
                listener.onError(-3, e);
            }// try
        }//if MODE_SEARCH
    }// run

    // Retourne les peripheriques en cache de la pile Bluetooth.
    public RemoteDevice[] getPreknownDevices() {
        // retrieveDevices may return null when the stack knows no such device.
        return getAgent().retrieveDevices(DiscoveryAgent.CACHED);
    }

    public RemoteDevice[] getPairedDevices() {
        return getAgent().retrieveDevices(DiscoveryAgent.PREKNOWN);
    }

    /**
     * Ignored while an inquiry runs. The flags are set before the thread starts, so a
     * cancelInquiry right after this already sees inquiring as true.
     */
    public void startInquiry(int accessCode) {
        if (inquiring) {
            return;
        }
        inquiryAccessCode = accessCode;
        mode = MODE_INQUIRY;

        inquiring = true;
        busy = true;

        synchronized (devices) {
            devices.removeAllElements();
        }
        synchronized (deviceClasses) {
            deviceClasses.removeAllElements();
        }
        worker = new Thread(this);
        worker.start();

    }

    /**
     * Returns true when nothing was running. busy stays true while service searches remain.
     */
    public boolean cancelInquiry() {
        boolean success = true;
        if (inquiring) {
            if (discoveryAgent.cancelInquiry(this)) {
                inquiring = false;
                if (pendingSearches == 0) {
                    busy = false;
                }
            } else {
                success = false;
            }
        }
        return success;
    }

    /**
     * Blocks the calling thread until earlier searches finish, relying on notifyAll from
     * serviceSearchCompleted. btDevs must not be null.
     */
    public void searchServices(int[] attrSet, UUID[] uuids, RemoteDevice[] btDevs) {
        synchronized (this) {
            while (pendingSearches != 0) {
                try {
                    wait();
                } catch (Exception e) {
                }
            }
        }// while

        busy = true;
        searchCancelled = false;
        pendingDevices.removeAllElements();
        for (int i = 0; i < btDevs.length; i++) {
            pendingDevices.addElement(btDevs[i]);
        }

        attrIds = attrSet;
        searchUuids = uuids;

        mode = MODE_SEARCH;
        // Cleared so that serviceRecords holds results of this batch only.
        serviceRecords.removeAllElements();
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Tries every recorded id and returns false if any single cancel failed.
     */
    public boolean cancelServiceSearch() {
        searchCancelled = true;

        for (int i = 0; i < searchIds.length; i++) {
            if (searchIds[i] != -1) {
                int tid = searchIds[i];
                if (!discoveryAgent.cancelServiceSearch(tid)) {
                    searchCancelled = false;
                    continue;
                }
            }
        }

        if (pendingSearches == 0 && !inquiring) {
            busy = false;
        }
        return searchCancelled;
    }

    /**
     * busy is cleared only when every needed cancel succeeded.
     */
    public boolean cancelAllOperations() {
        boolean success = true;
        if (inquiring) {
            if (!cancelInquiry()) {
                success = false;
            }
        }
        if (pendingSearches != 0) {
            if (!cancelServiceSearch()) {
                success = false;
            }
        }
        if (success) {
            busy = false;
        }
        return success;
    }

    /**
     * Classes and devices are appended in pairs, so index i in both vectors refers to the same
     * device.
     */
    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        synchronized (deviceClasses) {
            deviceClasses.addElement(cod);
        }
        synchronized (devices) {
            devices.addElement(btDevice);
        }
        listener.onDeviceFound(btDevice, cod);
    }

    // Fin inquiry
    public void inquiryCompleted(int discType) {
        // Wakes the worker waiting in run.
        synchronized (this) {
            inquiring = false;
            try {
                this.notifyAll();
            } catch (Exception e) {
                System.out.println("inquiryCompleted: " + e + ": '" + e.getMessage() + "'");
                listener.onError(-1, e);
            }
        }

        boolean value;
        synchronized (devices) {
            value = (devices.size() > 0);
        }

        if (pendingSearches == 0) {
            busy = false;
        }
        // Second onStatus argument: 2 cancelled, 1 completed with at least one device, 0
        // otherwise, including a completed inquiry that found nothing.
        if (discType == INQUIRY_TERMINATED) {
            listener.onStatus(-1, 2);//cancelar
        } else if (discType == INQUIRY_COMPLETED && value) {
            listener.onStatus(-1, 1);//completo
        } else {
            listener.onStatus(-1, 0);//fallido
        }
    }

    // Fin servicesDiscovered
    public void servicesDiscovered(int id, ServiceRecord[] servRecord) {
        // Records are stored and reported one by one; a null or empty array is ignored.
        synchronized (this) {
            if (servRecord != null && servRecord.length > 0) {
                for (int i = 0; i < servRecord.length; i++) {
                    serviceRecords.addElement(servRecord[i]);
                    listener.onServiceRegistered(servRecord[i]);
                }
            }
        }
    }

    /**
     * Fin serviceSearchCompleted
     */
    public void serviceSearchCompleted(int id, int respCode) {
        // Decrements under the monitor so the throttle in run sees a consistent count. The final
        // status is sent only when no device is queued and no search is outstanding, and
        // cancellation takes priority over results found.
        synchronized (this) {
            releaseSearchId(id);
            pendingSearches--;
            if (pendingDevices.size() == 0 && pendingSearches == 0) {
                if (!inquiring) {
                    busy = false;
                }
                if (searchCancelled) {
                    listener.onStatus(-3, 2);//cancelar
                } else if (serviceRecords.size() > 0) {
                    listener.onStatus(-3, 1);//completo
                } else {
                    listener.onStatus(-3, 0);//fallido
                }
            }
            try {
                this.notifyAll();
            } catch (Exception e) {
                System.out.println("serviceSearchCompleted: '" + e.getMessage() + "'");
                listener.onError(-3, e);
            }
        }// synch
    }

    public void connectService(UUID uuid, int protocol, String serviceName, boolean master,
            boolean encrypt, boolean authorize, boolean authenticate,
            int receive, int transmit) {
        // Once init has started the server, a second call reports 0 and builds nothing.
        if (isStarted()) {
            listener.onServerStarted(0);
            return;
        }

        String url = "";
        if (protocol == TRANSPORT_L2CAP) {
            url += "btl2cap";
        }
        if (protocol == TRANSPORT_SPP) {
            url += "btspp";
        }

        url += "://localhost:";
        url += uuid;
        url += ";name=" + serviceName;
        url += ";master=" + master;
        url += ";encrypt=" + encrypt;
        url += ";authorize=" + authorize;
        url += ";authenticate=" + authenticate;
        if (receive != -1) {
            url += ";receiveMTU=" + receive;

        }
        if (transmit != -1) {
            url += ";transmitMTU=" + transmit;
        }

        connector.init(url, protocol, this);
    }

    public boolean isStarted() {
        return !connector.stopped;
    }

    public ServiceRecord getServiceRecord() throws BluetoothStateException {
        return connector.getServiceRecord();
    }

    public void disconnect() {
        connector.close();
    }

    public RemoteDevice getRemoteDevice(int long_id) {
        RemoteDevice remoteDevice = ((BluetoothConnectionHandler) connector.clients.elementAt(long_id)).remoteDevice;
        return remoteDevice;
    }

    public void disconnectDevice(RemoteDevice remoteDevice) {
        connector.disconnect(remoteDevice);
    }

    public boolean hasDevice(RemoteDevice dev) {
        boolean result;
        result = connector.isAuthorized(dev);
        return result;
    }

    public void registerService(ServiceRecord record, boolean master,
            boolean encrypt, boolean authenticate,
            int receive, int transmit) {
        if (registrar == null) {
            registrar = new ConnectionManager(this, this);
        }

        // Only true flags are added, and there is no authorize option. Example: master and encrypt
        // true with receive 512 gives ";master=true;encrypt=true;receiveMTU=512".
        String modifiers = "";

        if (master) {
            // El servicio en el lado servidor/maestro
            modifiers += ";master=true";
        }

        if (encrypt) {
            // Habilitar encriptacion
            modifiers += ";encrypt=true";
        }

        if (authenticate) {
            // La conexion actual requiere autenticacion
            modifiers += ";authenticate=true";
        }

        if (receive != -1) {
            // Entonces se solicita tamano
            modifiers += ";receiveMTU=" + receive;
        }

        if (transmit != -1) {
            // Entonces se solicita tamano
            modifiers += ";transmitMTU=" + transmit;
        }

        registrar.connect(record, modifiers);

    }

    public boolean isServiceRegistered(ServiceRecord record) {
        boolean registered = false;
        if (registrar != null) {
            registered = (registrar.isConnected(record));
        }
        return registered;
    }

    public void unregisterService(ServiceRecord record) {
        if (registrar != null) {
            registrar.disconnect(record);
        }
    }

    /**
     * registrar is created only by registerService, so call that first.
     */
    public void updateServiceData(ServiceRecord record, byte[] data) {
        registrar.sendData(record, data);
    }

    public void sendToDevice(RemoteDevice dev, byte[] data) {
        connector.sendToDevice(dev, data);
    }

    public void send(byte[] data) {
        connector.broadcast(data);
    }

    static Thread setWorker(BluetoothClient client, Thread worker) {
        return client.worker = worker;
    }

    static Thread getWorker(BluetoothClient client) {
        return client.worker;
    }
}
