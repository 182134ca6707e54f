package l4;

/**
 * Stand-in for the Firebase SDK's network error.
 */
public class NetworkException extends Exception {

    public NetworkException(String message) {
        super(message);
    }
}
