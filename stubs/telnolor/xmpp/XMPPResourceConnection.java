// Stand-in for the server's client session: the host authorises its user, binds its resource
// and stores its presence.
package telnolor.xmpp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.xml.Element;

public class XMPPResourceConnection {
	private final JID connectionId;
	private final String sessionId;
	private final long creationTime = System.currentTimeMillis();
	private final Map<String, Object> sessionData = new ConcurrentHashMap<String, Object>();
	private BareJID userId;
	private long authTime;
	private String resource;
	private Element presence;

	public XMPPResourceConnection(JID connectionId, String sessionId) {
		this.connectionId = connectionId;
		this.sessionId = sessionId;
	}

	public void authorize(BareJID userId) {
		this.userId = userId;
		this.authTime = System.currentTimeMillis();
	}

	public BareJID getBareJID() {
		if (userId == null) {
			throw new NotAuthorizedException("Session not authorised: " + sessionId);
		}
		return userId;
	}

	public JID getJID() {
		return JID.jidInstanceNS(getBareJID(), resource);
	}

	public JID getConnectionId() {
		if (connectionId == null) {
			throw new NoConnectionIdException("No connection id for session: " + sessionId);
		}
		return connectionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getAuthTime() {
		return authTime;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public boolean isResourceSet() {
		return resource != null;
	}

	public Element getPresence() {
		return presence;
	}

	public void setPresence(Element presence) {
		this.presence = presence;
	}

	public Object getSessionData(String key) {
		return sessionData.get(key);
	}

	public void putSessionData(String key, Object value) {
		sessionData.put(key, value);
	}

	@Override
	public String toString() {
		return "session " + sessionId + " of " + userId + "/" + resource + " on " + connectionId;
	}
}
