// Stand-in for the WMA API (JSR 120) that the phone provides: the message the game sends.
package javax.wireless.messaging;

public interface Message {
}
