/**
 * Stand-in for the outside SDK that the game hands its app id at start; it has no server here
 * and does nothing.
 */
public final class OrderSender {
    public void send(String appId) {
    }
}
