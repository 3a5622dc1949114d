package telnolor.cluster.strategy;

import telnolor.xml.Element;
import telnolor.xmpp.JID;

/**
 * One user connection as the cluster knows it: the node it lives on, the user's full JID, the XMPP
 * session id and the connection id. The sync commands ship it as one element.
 */
public class ConnectionRecord {
	private static final String ELEM_NAME = "item";
	private static final String NODE_ATTR = "node";
	private static final String USER_JID_ATTR = "jid";
	private static final String SESSION_ID_ATTR = "session-id";
	private static final String CONNECTION_ID_ATTR = "conn-id";

	private JID node;
	private JID userJid;
	private String sessionId;
	private JID connectionId;

	public JID getConnectionId() { return connectionId; }

	public JID getNode() { return node; }

	public JID getUserJid() { return userJid; }

	public void setRecordFields(JID node, JID userJid, String sessionId, JID connectionId) {
		this.node = node;
		this.userJid = userJid;
		this.sessionId = sessionId;
		this.connectionId = connectionId;
	}

	/**
	 * Reads back the fields that toElement writes.
	 */
	public void setElement(Element elem) {
		setRecordFields(JID.jidInstanceNS(elem.getAttribute(NODE_ATTR)),
				JID.jidInstanceNS(elem.getAttribute(USER_JID_ATTR)), elem.getAttribute(SESSION_ID_ATTR),
				JID.jidInstanceNS(elem.getAttribute(CONNECTION_ID_ATTR)));
	}

	public Element toElement() {
		Element elem = new Element(ELEM_NAME);
		elem.setAttribute(NODE_ATTR, node.toString());
		elem.setAttribute(USER_JID_ATTR, userJid.toString());
		elem.setAttribute(SESSION_ID_ATTR, sessionId);
		elem.setAttribute(CONNECTION_ID_ATTR, connectionId.toString());
		return elem;
	}

	@Override
	public String toString() {
		return "node: " + node + ", userJid: " + userJid + ", sessionId: " + sessionId + ", connectionId: "
				+ connectionId;
	}
}
