// Stand-in for the server's bare JID (local@domain) class.
package telnolor.xmpp;

import telnolor.util.TelnolorStringprepException;

public class BareJID implements Comparable<BareJID> {
	private final String jid;

	private BareJID(String jid) {
		this.jid = jid;
	}

	/** Checks the text: a domain, at most one '@' with a local part before it, no '/' or blanks. */
	public static BareJID bareJIDInstance(String jid) throws TelnolorStringprepException {
		if (jid == null || !jid.matches("([^@/\\s]+@)?[^@/\\s]+")) {
			throw new TelnolorStringprepException("Not a bare JID: " + jid);
		}
		return new BareJID(jid);
	}

	/** Takes the text as it is, without checks. */
	public static BareJID bareJIDInstanceNS(String jid) {
		return new BareJID(jid);
	}

	@Override
	public int compareTo(BareJID other) {
		return jid.compareTo(other.jid);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BareJID && jid.equals(((BareJID) other).jid);
	}

	@Override
	public int hashCode() {
		return jid.hashCode();
	}

	@Override
	public String toString() {
		return jid;
	}
}
