// Stand-in for the server's XML element class: name, attributes and children, written as XML.
package telnolor.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Element {
	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<Element> children = new ArrayList<Element>();

	/** The name is interned, so callers may compare it with ==. */
	public Element(String name) {
		this.name = name.intern();
	}

	public void addChild(Element child) {
		children.add(child);
	}

	public String getAttribute(String attName) {
		return attributes.get(attName);
	}

	public void setAttribute(String attName, String value) {
		attributes.put(attName, value);
	}

	public Element getChild(String childName) {
		for (Element child : children) {
			if (child.name.equals(childName)) {
				return child;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> att : attributes.entrySet()) {
			sb.append(' ').append(att.getKey()).append("=\"").append(escape(att.getValue())).append('"');
		}
		if (children.isEmpty()) {
			return sb.append("/>").toString();
		}
		sb.append('>');
		for (Element child : children) {
			sb.append(child);
		}
		return sb.append("</").append(name).append('>').toString();
	}

	private static String escape(String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
