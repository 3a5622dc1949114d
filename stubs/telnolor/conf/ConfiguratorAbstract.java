// Stand-in for the server's configurator: the components and the properties, by component name.
package telnolor.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ConfiguratorAbstract {
	private final Map<String, Object> components = new ConcurrentHashMap<String, Object>();
	private final Map<String, Map<String, Object>> properties =
			new ConcurrentHashMap<String, Map<String, Object>>();

	public Object getComponent(String name) {
		return components.get(name);
	}

	public void putComponent(String name, Object component) {
		components.put(name, component);
	}

	public Map<String, Object> getProperties(String name) throws ConfigurationException {
		Map<String, Object> props = properties.get(name);
		if (props == null) {
			throw new ConfigurationException("No properties for component: " + name);
		}
		return props;
	}

	public void putProperties(String name, Map<String, Object> props) {
		properties.put(name, props);
	}
}
