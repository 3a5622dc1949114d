// Stand-in for the server's enum of stanza "type" attribute values.
package telnolor.xmpp;

public enum StanzaType {
	get, set, result, error, chat, normal, groupchat, headline, unavailable, subscribe, subscribed,
	unsubscribe, unsubscribed, probe
}
