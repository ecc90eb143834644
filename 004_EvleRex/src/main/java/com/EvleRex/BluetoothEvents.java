/*
 * Declares integer event and result codes and the callbacks a listener implements to hear about
 * Bluetooth status, errors, found devices, service records, server start-up and per-device or
 * per-record data. BluetoothServer reports its client connections through the device callbacks,
 * passing one of these codes as the event and STATUS_STARTED in the clients slot.
 */
package com.EvleRex;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public interface BluetoothEvents
{
  // event codes for onError/onStatus/on *
  static final int STATUS_OK = 0;
  static final int STATUS_STARTED = 1;
  static final int STATUS_DONE = 2;
  /**
   * ERROR_NONE and RESULT_FAILED share the value -1, so a receiver cannot tell them apart by
   * number alone.
   */
  static final int ERROR_NONE = -1;
  static final int RESULT_FAILED = -1;
  static final int RESULT_NOT_FOUND = -3;
  static final int ERROR_DEVICE = -10;
  static final int ERROR_SEND = -20;
  static final int ERROR_AUTH = -21;
  static final int ERROR_CONNECT = -22;
  static final int ERROR_IO = -40;
  static final int ERROR_IO_READ = -41;
  
  void onStatus( int event, int clients );
  
  void onError( int event, Exception exception );
  
  void onDeviceFound( RemoteDevice remoteDevice, DeviceClass deviceClass );
  
  void onServiceRegistered( ServiceRecord sr );
  
  void onServerStarted( int mode );
  
  void onServerError( Exception e );
  
  void onRecordStatus( final ServiceRecord serviceRecord,
    final int event, final int clients );
  
  void onRecordError( final ServiceRecord serviceRecord,
    final int event, final Exception exception );
  
  void onDeviceStatus( final RemoteDevice remoteDevice, final int event,
    final int clients );
  
  void onDeviceError( final RemoteDevice remoteDevice, final int event,
    final Exception exception );

  void onRecordData( final ServiceRecord serviceRecord, final int event,
    final int clients, final byte[] data );

  void onRecordFailure( final ServiceRecord serviceRecord, final int event,
    final Exception exception );

  /**
   * BluetoothServer calls this with ERROR_IO_READ and the received bytes, or with ERROR_IO and
   * null data once a queued message has been sent.
   */
  void onDeviceData( final RemoteDevice remoteDevice, final int event,
    final int clients, final byte[] data );

  void onDeviceFailure( final RemoteDevice remoteDevice, final int event,
    final Exception exception );
  
}
