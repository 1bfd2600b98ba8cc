/*
 * A Form with two text fields: a URL field preset to a local heartbeat address, and a numeric
 * field preset to 300 seconds. The setters write into the fields, and the getters return their raw
 * text.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Edits the server URL and the heartbeat interval.
 */
public final class ConfigForm extends Form {
	private TextField serverUrl = new TextField("Server URL", "http://localhost:8080/heartbeat", 256, TextField.URL);
	private TextField heartbeatInterval = new TextField("Heartbeat interval (s)", "300", 6, TextField.NUMERIC);

	public ConfigForm() {
		super("Configuration");
		append(serverUrl);
		append(heartbeatInterval);
	}

	public void setServerUrl(String url) {
		serverUrl.setString(url);
	}

	public void setHeartbeatInterval(int interval) {
		heartbeatInterval.setString(Integer.toString(interval));
	}

	public String getServerUrl() {
		return serverUrl.getString();
	}

	/**
	 * Returns text, not a number, so a cleared field gives an empty string that callers must
	 * handle.
	 */
	public String getHeartbeatInterval() {
		return heartbeatInterval.getString();
	}
}
