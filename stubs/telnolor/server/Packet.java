// Stand-in for the server's packet class: a stanza element with its addressee, sender and type.
package telnolor.server;

import telnolor.xml.Element;
import telnolor.xmpp.JID;
import telnolor.xmpp.StanzaType;

public class Packet {
	private final Element elem;

	protected Packet(Element elem) {
		this.elem = elem;
	}

	public static Packet packetInstance(Element elem) {
		return new Packet(elem);
	}

	public String getElemName() {
		return elem.getName();
	}

	public JID getStanzaTo() {
		return jid("to");
	}

	public JID getStanzaFrom() {
		return jid("from");
	}

	public StanzaType getType() {
		String type = elem.getAttribute("type");
		return (type == null) ? null : StanzaType.valueOf(type);
	}

	/** True when the path of element names, from this element down, ends in one with this xmlns. */
	public boolean isXMLNSStaticStr(String[] path, String xmlns) {
		Element el = path[0].equals(elem.getName()) ? elem : null;
		for (int i = 1; i < path.length && el != null; i++) {
			el = el.getChild(path[i]);
		}
		return el != null && xmlns.equals(el.getAttribute("xmlns"));
	}

	private JID jid(String attName) {
		String jid = elem.getAttribute(attName);
		return (jid == null) ? null : JID.jidInstanceNS(jid);
	}

	@Override
	public String toString() {
		return elem.toString();
	}
}
