// Stand-in for the server's exception for a session without a connection id.
package telnolor.xmpp;

public class NoConnectionIdException extends RuntimeException {
	public NoConnectionIdException(String message) {
		super(message);
	}
}
