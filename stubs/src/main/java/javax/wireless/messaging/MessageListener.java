// Stand-in for WMA (JSR 120) javax.wireless.messaging.MessageListener, which no registry serves.
package javax.wireless.messaging;

public interface MessageListener {
    void notifyIncomingMessage(MessageConnection conn);
}
