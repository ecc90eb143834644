package com.EvleRex;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class SmsSender extends Thread
{
  
  private int                 id;
  private SmsResultListener   callback;
  private String              text;
  private String              url;
  
  /**
   * Stops a second run of this same object from opening another connection; nothing in the shown
   * code clears it.
   */
  private boolean             sending;
  
  SmsSender( final int myId, final String myText, final String dest, final SmsResultListener callback )
  {
    id = myId;
    text = myText;
    this.callback = callback;
    sending = false;
    url = "sms://" + dest;
  }
  
  // Result codes: 1 sent, 3 success callback failed, -1 send failed, 0 no text
  public void run()
  {
    MessageConnection smsconn = null;
    
    if( text == null )
    {
      if( callback != null )
      {
        callback.onResult( id, 0, null,
          "No SMS String" );
      }
      return;
    }
    
    // Send the message
    try
    {
      if( sending )
      {
        return;
      }
      sending = true;

      smsconn = ( MessageConnection )Connector.open( url );
      final TextMessage txtmessage = ( TextMessage )smsconn
        .newMessage( MessageConnection.TEXT_MESSAGE );
      txtmessage.setPayloadText( text );
      smsconn.send( txtmessage );
      smsconn.close();

      if( callback != null )
      {
        // If the success callback throws, the listener is called again with code 3 and the
        // exception text; an exception from that second call reaches the outer catch and yields a
        // further -1 report.
        try
        {
          callback.onResult( id, 1, null,
            "Success" );
        }
        catch( final Exception e )
        {
          callback.onResult( id, 3, null,
            e.toString() );
        }
      }
    }
    catch( final Exception e )
    {
      // Closes the connection on failure, ignoring close errors, before reporting -1.
      if( smsconn != null )
      {
        try
        {
          smsconn.close();
        }
        catch( final Exception ee )
        {
          // Ignore
        }
      }
      if( callback != null )
      {
        callback.onResult( id, -1, null,
          e.toString() );
      }
    }
  }
}
