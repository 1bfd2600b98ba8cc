package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.lorvozo.globallauncher.Controller;

/**
 * Talks to the operator's server, each call on a thread of its own. Heartbeats and events POST
 * the launcher's XML to the heartbeat URL with the handset type, the execution counter and the
 * event's name as request headers; a reply body is launcher XML that goes to the controller.
 * Every request is tried once more for each configured retry, RetryInterval seconds apart.
 */
public final class ServerConnection {
	private String handsetType;
	private Controller controller;

	public ServerConnection(String handsetType, Controller controller) {
		this.handsetType = handsetType;
		this.controller = controller;
	}

	public void sendHeartbeat(ConfigData data) {
		sendEvent(null, data);
	}

	/**
	 * Once the data is delivered the click counts it carried are cleared.
	 */
	public void sendEvent(final String name, ConfigData data) {
		final Configuration config = data.config;
		final String body = data.toXml();
		new Thread() {
			public void run() {
				byte[] reply = fetch(config.HeartbeatUrl, name, body, config);
				if (reply == null) {
					return;
				}
				controller.clearClickFlags();
				if (reply.length > 0) {
					try {
						ConfigHandler handler = new ConfigHandler();
						XmlParsers.newParser().parse(new ByteArrayInputStream(reply), handler);
						controller.setPendingData(handler.config);
					} catch (Exception ex) {
						Log.error(ex);
					}
				}
			}
		}.start();
	}

	public void sendDismiss(ConfigData data) {
		final Configuration config = data.config;
		new Thread() {
			public void run() {
				fetch(config.DisableUrl, null, null, config);
			}
		}.start();
	}

	public void requestImage(ConfigData data, final Element item, final String url) {
		final Configuration config = data.config;
		new Thread() {
			public void run() {
				byte[] image = fetch(url, null, null, config);
				if (image != null && image.length > 0) {
					controller.onImageDownloaded(item, url, image);
				} else {
					controller.onDownloadFinished();
				}
			}
		}.start();
	}

	/**
	 * @return the reply body, or null when every try failed
	 */
	private byte[] fetch(String url, String event, String body, Configuration config) {
		for (int attempt = 0;; attempt++) {
			try {
				return request(url, event, body);
			} catch (Exception ex) {
				Log.error(ex);
			}
			if (config == null || attempt >= config.NumRetries) {
				return null;
			}
			try {
				Thread.sleep(config.RetryInterval * 1000L);
			} catch (InterruptedException ex) {
				return null;
			}
		}
	}

	private byte[] request(String url, String event, String body) throws IOException {
		HttpConnection connection = (HttpConnection) Connector.open(url);
		try {
			connection.setRequestProperty("X-Handset", handsetType);
			int[] counter = Controller.getExecutionCounter();
			if (counter != null) {
				connection.setRequestProperty("X-Executions", Integer.toString(counter[0]));
			}
			if (event != null) {
				connection.setRequestProperty("X-Event", event);
			}
			if (body != null) {
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "text/xml");
				OutputStream out = connection.openOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return reply.toByteArray();
		} finally {
			connection.close();
		}
	}
}
