// Stand-in for the server's full JID (local@domain/resource) class.
package telnolor.xmpp;

import java.util.Objects;

public class JID {
	private final BareJID bareJid;
	private final String resource;

	private JID(BareJID bareJid, String resource) {
		this.bareJid = bareJid;
		this.resource = resource;
	}

	/** Splits off the resource at the first '/', without checks. */
	public static JID jidInstanceNS(String jid) {
		int slash = jid.indexOf('/');
		return (slash < 0) ? new JID(BareJID.bareJIDInstanceNS(jid), null)
				: new JID(BareJID.bareJIDInstanceNS(jid.substring(0, slash)), jid.substring(slash + 1));
	}

	public static JID jidInstanceNS(BareJID bareJid, String resource) {
		return new JID(bareJid, resource);
	}

	public BareJID getBareJID() {
		return bareJid;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof JID && bareJid.equals(((JID) other).bareJid)
				&& Objects.equals(resource, ((JID) other).resource);
	}

	@Override
	public int hashCode() {
		return Objects.hash(bareJid, resource);
	}

	@Override
	public String toString() {
		return (resource == null) ? bareJid.toString() : bareJid + "/" + resource;
	}
}
