// Stand-in for WMA (JSR 120) javax.wireless.messaging.MessageConnection, which no registry
// serves. Connector.open("sms://...") returns one from com.sun.cdc.io.j2me.sms.Protocol.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    String BINARY_MESSAGE = "binary";

    Message newMessage(String type);

    void send(Message msg) throws IOException;

    Message receive() throws IOException;

    void setMessageListener(MessageListener listener) throws IOException;
}
