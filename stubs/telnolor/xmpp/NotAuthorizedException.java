// Stand-in for the server's exception for a session whose user is not authorised yet.
package telnolor.xmpp;

public class NotAuthorizedException extends RuntimeException {
	public NotAuthorizedException(String message) {
		super(message);
	}
}
