/*
 * Extends a connection record with creation and login timestamps and the last presence element.
 * setRecordFields fills the base fields through the superclass and then stores the two times,
 * while the presence is set separately.
 */
package telnolor.cluster.strategy;

import telnolor.xml.Element;
import telnolor.xmpp.JID;

public class ConnectionRecordExt extends ConnectionRecord {
	private long creationTime;
	private long loginTime;

	private Element lastPresence;

	public long getCreationTime() { return creationTime; }

	public Element getLastPresence() { return lastPresence; }

	public long getLoginTime() { return loginTime; }

	public void setLastPresence(Element pres) { lastPresence = pres; }

	public void setRecordFields(JID node, JID userJid,
																 String xmppSessionId, JID connectionId,
																 long creationTime, long loginTime) {
		super.setRecordFields(node, userJid, xmppSessionId, connectionId);
		this.creationTime = creationTime;
		this.loginTime = loginTime;
	}
}
