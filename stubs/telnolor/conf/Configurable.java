// Stand-in for the server's interface of a configurable component, with its component info.
package telnolor.conf;

import telnolor.xml.Element;

public interface Configurable {
	String getName();

	default ComponentInfo getComponentInfo() {
		return new ComponentInfo(getName(), getClass().getName());
	}

	record ComponentInfo(String name, String className) {
		public Element toElement() {
			Element el = new Element("cmpInfo");
			el.setAttribute("name", name);
			el.setAttribute("class", className);
			return el;
		}
	}
}
