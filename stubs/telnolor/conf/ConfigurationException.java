// Stand-in for the server's configuration error.
package telnolor.conf;

public class ConfigurationException extends Exception {
	public ConfigurationException(String message) {
		super(message);
	}
}
