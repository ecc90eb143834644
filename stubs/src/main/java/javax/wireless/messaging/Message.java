// Stand-in for WMA (JSR 120) javax.wireless.messaging.Message, which no registry serves: a
// message of the in-JVM network that com.sun.cdc.io.j2me.sms.Protocol runs.
package javax.wireless.messaging;

public interface Message {
}
