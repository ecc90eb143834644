/*
 * Runs a Bluetooth server. init stores the URL and protocol mode and starts a worker thread. That
 * thread's run opens either an L2CAP or a stream notifier and then loops on acceptAndOpen,
 * wrapping each accepted connection in a BluetoothConnectionHandler that addClient registers and
 * starts. The handlers call back through the ConnectionListener methods, which turn received data,
 * send results and disconnects into device callbacks on app.listener. app.lastError serves as the
 * connected-client count: addClient raises it and removeClient lowers it under countLock, and init
 * and disconnectAll set it to zero.
 */
package com.EvleRex;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Accepts incoming Bluetooth connections on a worker thread and keeps one
 * BluetoothConnectionHandler per connected device in clients. The accept loop continues while
 * stopped is false, and setting it true stops the loop.
 */
class BluetoothServer implements ConnectionListener, Runnable
{

  /**
   * host receives notifyStatus and notifyError from run when the notifier opens or fails; it is
   * set by init and need not be the same object as app.
   */
  private BluetoothClient     host;
  private String                  url;
  // 1 = L2CAP, otherwise stream connection
  private int                  mode;
  /**
   * Only one of the two notifiers is opened, chosen by mode; the other stays null.
   */
  private StreamConnectionNotifier streamNotifier;
  private L2CAPConnectionNotifier  l2capNotifier;
  public boolean                  stopped;
  /**
   * Each sendToDevice or broadcast call takes the next value, and a broadcast tags every client's
   * copy with the same id.
   */
  private int                  messageId;
  /**
   * Created by init; every method that walks clients needs init to have run first.
   */
  public Vector                   clients;
  
  private final BluetoothClient app;
  
  /**
   * Guards the changes to app.lastError made from the accept thread and from handler callbacks.
   */
  private final Object countLock = new Object();
  
  /**
   * stopped starts true, so nothing is accepted until init clears it and starts the thread.
   */
  private BluetoothServer( final BluetoothClient myApp, final byte unused )
  {
    app = myApp;
    stopped = true;
    messageId = 0;
  }
  
  BluetoothServer( final BluetoothClient myApp )
  {
    this( myApp, ( byte )0 );
  }
  
  private void disconnectAll()
  {
    // Walks backwards because disconnect removes the handler from clients, which would shift the
    // remaining indices under a forward loop.
    for( int i = this.clients.size() - 1; i >= 0; i-- )
    {
      disconnect( ( ( BluetoothConnectionHandler )this.clients
        .elementAt( i ) ).remoteDevice );
    }
    // Sets the count to zero after the loop, although each removeClient has already decremented
    // it.
    app.lastError = 0;
  }

  final void disconnect( final RemoteDevice remoteDevice )
  {
    int index = -1;
    // Matches by reference (==), not equals, so only the exact RemoteDevice object held by a
    // handler is found.
    for( int i = 0; i < this.clients.size(); i++ )
    {
      if( ( ( BluetoothConnectionHandler )this.clients.elementAt( i ) ).remoteDevice == remoteDevice )
      {
        index = i;
        break;
      }
    }
    if( index != -1 )
    {
      try
      {
        final BluetoothConnectionHandler client = ( BluetoothConnectionHandler )this.clients
          .elementAt( index );
        client.close();
        removeClient( client );
        // On success reports ERROR_AUTH as the event with STATUS_STARTED; an exception from close
        // or removal is reported through onDeviceError with the same code instead.
        app.listener
          .onDeviceStatus( remoteDevice, BluetoothEvents.ERROR_AUTH,
            BluetoothEvents.STATUS_STARTED );
      }
      catch( final Exception e )
      {
        app.listener
          .onDeviceError( remoteDevice, BluetoothEvents.ERROR_AUTH, e );
      }
    }
  }

  public void init(  final String uuid, final int protocol, final BluetoothClient owner )
  {
    System.out.println( "MADBluetoothServer.init(url = " + uuid + " )" );
    url = uuid;
    mode = protocol;
    host = owner;
    // A fresh Vector drops any handlers from an earlier init, and the count is reset to match.
    clients = new Vector();
    app.lastError = 0;
    // stopped must be cleared before the thread starts, otherwise run would skip the accept loop.
    stopped = false;
    BluetoothClient.setWorker( app, new Thread( this ) );
    BluetoothClient.getWorker( app ).start();
  }

  /**
   * Acts only while the loop is live. stopped is set before the notifier closes, so the blocked
   * acceptAndOpen fails, the loop logs it, sees stopped and exits.
   */
  public void close()
  {
    if( !stopped )
    {
      try
      {
        stopped = true;
        disconnectAll();
        if( mode == 1 )
          l2capNotifier.close();
        else
          streamNotifier.close();
      }
      catch( final Exception e )
      {
        System.out.println( "MADBluetoothServer.close: '" + e.getMessage()
          + "'" );
      }
    }
  }

  /**
   * If opening the notifier fails, stopped is set true so the accept loop never starts.
   */
  public void run()
  {
    try
    {
      // The cast must match the notifier type that the URL opens; a URL for the other protocol
      // makes it throw, which the generic catch below turns into notifyError and a stop.
      if( mode == 1 )
        l2capNotifier = ( L2CAPConnectionNotifier )Connector.open( url );
      else
        streamNotifier = ( StreamConnectionNotifier )Connector.open( url );
      host.notifyStatus( BluetoothEvents.STATUS_STARTED );
    }
    catch( final SecurityException e )
    {
      host.notifyError( e );
      stopped = true;
      final String s = "SecurityException while starting Service registration: "
        + e.getMessage();
      System.out.println( s );
    }
    catch( final Exception e )
    {
      host.notifyError( e );
      stopped = true;
      final String s = "Error while starting Service registration: "
        + e.getMessage();
      System.out.println( s );
    }

    while( !stopped )
    {
      // The whole accept step, including handler creation and addClient, runs while holding this
      // object's monitor.
      synchronized( this )
      {
        try
        {
          if( mode == 1 )
          {
            final L2CAPConnection con = l2capNotifier.acceptAndOpen();
            // A connection returned after close has set stopped is not registered.
            if( !stopped )
            {
              // client connected
              final BluetoothConnectionHandler handler = new BluetoothConnectionHandler( app, 
                con, this );
              addClient( handler );
            }
          }
          else
          {
            final StreamConnection con = streamNotifier.acceptAndOpen();
            if( !stopped )
            {
              // client connected
              final BluetoothConnectionHandler handler = new BluetoothConnectionHandler( app, 
                con, this );
              addClient( handler );
            }
          }
        }
        catch( final IOException e )
        {
          // Accept errors are only logged; the loop retries until stopped becomes true.
          final String s = "IOException occurred during accept and open: "
            + e.getMessage();
          System.out.println( s );
        }
        catch( final SecurityException se )
        {
          // SecurityException is logged with the same message text as IOException, and the loop
          // continues.
          final String s2 = "IOException occurred during accept and open: "
            + se.getMessage();
          System.out.println( s2 );
        }
      }
    }
  }

  /**
   * Asks the local device for the service record of the open notifier, so run must have opened it
   * first.
   */
  final ServiceRecord getServiceRecord() throws BluetoothStateException
  {
    ServiceRecord sr = null;
    if( mode == 1 )
    {
      sr = LocalDevice.getLocalDevice().getRecord( l2capNotifier );
    }
    else
    {
      sr = LocalDevice.getLocalDevice().getRecord( streamNotifier );
    }
    return sr;
  }

  /**
   * index must lie within clients, since elementAt throws otherwise.
   */
  final RemoteDevice getDevice( final int index )
  {
    final BluetoothConnectionHandler handler = ( BluetoothConnectionHandler )this.clients
      .elementAt( index );
    return ( handler.remoteDevice );
  }

  final boolean isAuthorized( final RemoteDevice dev )
  {
    boolean authd = false;
    int index = -1;

    for( int i = 0; i < this.clients.size(); i++ )
    {
      if( ( ( BluetoothConnectionHandler )this.clients.elementAt( i ) ).remoteDevice == dev )
      {
        index = i;
        break;
      }
    }
    if( index != -1 )
    {
      final BluetoothConnectionHandler client = ( BluetoothConnectionHandler )this.clients
        .elementAt( index );
      try
      {
        // Any exception from the authorization query is logged and false is returned; a device
        // with no handler also gives false.
        authd = dev.isAuthorized( client.getConnection() );
      }
      catch( final Exception e )
      {
        final String str = "Exception occurred while getting isAuthorized status "
          + e.getMessage();
        System.out.println( str );
      }
    }
    return ( authd );
  }

  public void sendToDevice( final RemoteDevice dev, final byte[] data )
  {
    // The id is consumed even when dev has no handler and nothing is queued.
    final Integer ref = new Integer( messageId++ );
    int index = -1;

    for( int i = 0; i < this.clients.size(); i++ )
    {
      if( ( ( BluetoothConnectionHandler )this.clients.elementAt( i ) ).remoteDevice == dev )
      {
        index = i;
        break;
      }
    }
    if( index != -1 )
    {
      final BluetoothConnectionHandler client = ( BluetoothConnectionHandler )this.clients
        .elementAt( index );
      client.enqueue( ref, data );
    }
  }

  public void broadcast( final byte[] data )
  {
    // Every handler queues the same byte array under one id; with no clients the id is still
    // consumed.
    final Integer ref = new Integer( messageId++ );
    for( int i = 0; i < this.clients.size(); i++ )
    {
      final BluetoothConnectionHandler client = ( BluetoothConnectionHandler )this.clients
        .elementAt( i );
      client.enqueue( ref, data );
    }
  }

  public void removeClient( final BluetoothConnectionHandler client )
  {
    // The decrement happens whether or not removeElement found the client.
    clients.removeElement( client );
    synchronized( countLock )
    {
      app.lastError--;
    }
  }

  public void addClient( BluetoothConnectionHandler client )
  {
    clients.addElement( client );
    // The handler is started before the count is raised and the listener told, so its callbacks
    // can run before the ERROR_SEND status reaches the listener.
    client.start2();
    synchronized( countLock )
    {
      app.lastError = app.lastError + 1;
    }
    app.listener.onDeviceStatus( client.remoteDevice, BluetoothEvents.ERROR_SEND,
      BluetoothEvents.STATUS_STARTED );
  }

  // ConnectionListener implementation (callbacks from connection threads)
  public void onConnected( final BluetoothConnectionHandler client )
  {
  }

  /**
   * These connection-progress callbacks, like onConnected above, do nothing here.
   */
  public void onConnecting( final BluetoothConnectionHandler client )
  {
  }

  public void onConnectFailed( final BluetoothConnectionHandler client,
    final Exception e )
  {
  }

  /**
   * Treated as a failure to open streams. The handler has already closed itself; it is dropped
   * from the list and the count decremented.
   */
  public void onMessage( final BluetoothConnectionHandler client,
    final String msg )
  {
    removeClient( client );
    final String s2 = "Error opening I/O streams: " + msg;
    System.out.println( s2 );
  }

  public void onDataReceived( final BluetoothConnectionHandler client,
    final byte[] data )
  {
    // Forwards the received bytes with ERROR_IO_READ as the event.
    app.listener.onDeviceData( client.remoteDevice,
      BluetoothEvents.ERROR_IO_READ, BluetoothEvents.STATUS_STARTED, data );
  }

  public void onSent( final BluetoothConnectionHandler client,
    final Integer msgId )
  {
    // msgId is not forwarded: a finished send reaches the listener as ERROR_IO with null data, and
    // onSendFailed reports a failed one with the same code.
    app.listener.onDeviceData( client.remoteDevice, BluetoothEvents.ERROR_IO,
      BluetoothEvents.STATUS_STARTED, null );
  }

  public void onSendFailed( final BluetoothConnectionHandler client,
    final Integer msgId, final Exception e )
  {
    app.listener.onDeviceFailure( client.remoteDevice, BluetoothEvents.ERROR_IO, e );
  }

  public void onDisconnected( final BluetoothConnectionHandler client )
  {
    // The device is read before close so the listener still gets it after the handler is removed.
    final RemoteDevice device = client.remoteDevice;
    client.close();
    removeClient( client );
    app.listener.onDeviceStatus( device, BluetoothEvents.ERROR_CONNECT,
      BluetoothEvents.STATUS_STARTED );
  }

  public void onDisconnectFailed( final BluetoothConnectionHandler client,
    final Exception e )
  {
    final RemoteDevice device = client.remoteDevice;
    // After a failed disconnect the handler stays in clients and the count is unchanged.
    app.listener.onDeviceError( device, BluetoothEvents.ERROR_CONNECT, e );
  }



}
