// Stand-in for the server's statistics list: values by "component/description".
package telnolor.stats;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

public class StatisticsList {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void add(String comp, String description, Object value, Level level) {
		values.put(comp + "/" + description, value);
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
