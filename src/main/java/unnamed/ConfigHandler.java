/*
 * SAX callbacks fill the public config field as elements open: startElement builds each object
 * from its attributes, endElement files finished shortcuts and closes strips, and characters
 * collects roamingtext. The strip, shortcut and text fields track which element is open, so one
 * handler serves one parse, and parent elements must come before their children.
 */
package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a ConfigData from the launcher XML that the toXml methods write, the bundled config.xml
 * holds and the server replies with.
 */
public final class ConfigHandler extends DefaultHandler {
	public ConfigData config = new ConfigData();
	/** The open strip, and the open shortcut, which may lie inside it. */
	private Strip strip;
	private XmlFragment shortcut;
	/** Collects the characters of an open roamingtext element. */
	private StringBuffer text;

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Picked before the branch so that img, title, body and roamingnotification fill the open
		// shortcut, else the open strip; they are expected only inside one of those.
		Element element = current();
		if (qName.equals("launcher")) {
			config.revision = attributes.getValue("revision");
		} else if (qName.equals("configuration")) {
			Configuration configuration = new Configuration();
			configuration.HeartbeatUrl = attributes.getValue("heartbeaturl");
			// A missing numeric attribute becomes 0; spaces around the value are trimmed, and
			// other non-digit text makes Integer.parseInt throw.
			configuration.heartbeatInterval = number(attributes.getValue("heartbeatinterval"));
			configuration.DisableUrl = attributes.getValue("disableurl");
			configuration.homeMcc = number(attributes.getValue("home_network_mcc"));
			configuration.homeMnc = number(attributes.getValue("home_network_mnc"));
			// The disable attribute sets dismissTeaser; when it is absent the value stays null,
			// which HeartbeatTask reads as no dismiss request.
			configuration.dismissTeaser = flag(attributes.getValue("disable"));
			configuration.NumRetries = number(attributes.getValue("numretries"));
			configuration.RetryInterval = number(attributes.getValue("retryinterval"));
			configuration.HandsetType = attributes.getValue("handset_type");
			configuration.RoamingGprsTeasers = flag(attributes.getValue("roaming_gprs_teasers"));
			configuration.RoamingGprsHeartbeat = flag(attributes.getValue("roaming_gprs_heartbeat"));
			configuration.RoamingUmtsTeasers = flag(attributes.getValue("roaming_3g_teasers"));
			configuration.RoamingUmtsHeartbeat = flag(attributes.getValue("roaming_3g_heartbeat"));
			config.config = configuration;
		} else if (qName.equals("roamingnetworkwhitelist")) {
			RoamingNetwork network = new RoamingNetwork();
			network.mcc = number(attributes.getValue("mcc"));
			network.mnc = number(attributes.getValue("mnc"));
			// Added to the configuration already read, so a configuration element must come before
			// the whitelist entries.
			config.config.addWhitelistEntry(network);
		} else if (qName.equals("teaser")) {
			Teaser teaser = new Teaser();
			teaser.id = attributes.getValue("id");
			teaser.status = number(attributes.getValue("status"));
			teaser.deleteFlag = number(attributes.getValue("deleteflag"));
			teaser.duration = number(attributes.getValue("duration"));
			String shown = attributes.getValue("shown");
			// shown holds a millisecond time that HeartbeatTask compares with
			// System.currentTimeMillis; a missing value gives 0, meaning the teaser has not been
			// shown and cannot expire.
			teaser.shownTime = shown == null ? 0 : Long.parseLong(shown);
			teaser.clickCount = number(attributes.getValue("clicks"));
			config.teaser = teaser;
		} else if (qName.equals("strip")) {
			strip = new Strip();
			strip.type = number(attributes.getValue("type"));
			strip.href = attributes.getValue("href");
			strip.hrefType = number(attributes.getValue("href_type"));
			// The strip belongs to the teaser read last, so it must come after a teaser element.
			config.teaser.bundle = strip;
		} else if (qName.equals("shortcut")) {
			shortcut = new XmlFragment();
			shortcut.name = attributes.getValue("name");
			shortcut.url = attributes.getValue("url");
			// Only the exact text "true" sets these booleans; a missing or differently cased value
			// gives false.
			shortcut.autoAdd = "true".equals(attributes.getValue("autoadd"));
			shortcut.locked = "true".equals(attributes.getValue("locked"));
			shortcut.deletable = "true".equals(attributes.getValue("deletable"));
			shortcut.fromTeaser = "true".equals(attributes.getValue("fromteaser"));
			shortcut.clickCount = number(attributes.getValue("clicks"));
		} else if (qName.equals("app")) {
			AppDescriptor descriptor = new AppDescriptor();
			descriptor.vendor = attributes.getValue("vendor");
			descriptor.name = attributes.getValue("name");
			descriptor.version = attributes.getValue("version");
			descriptor.downloadUrl = attributes.getValue("downloadurl");
			descriptor.installed = "true".equals(attributes.getValue("installed"));
			descriptor.previouslyInstalled = "true".equals(attributes.getValue("previouslyinstalled"));
			// Attached to the shortcut still open, so app must be nested inside a shortcut.
			shortcut.appDescriptor = descriptor;
		} else if (qName.equals("img")) {
			element.thumbnailUrl = attributes.getValue("src");
			element.logoUrl = attributes.getValue("srcDwl");
		} else if (qName.equals("title")) {
			element.title = attributes.getValue("text");
			element.titleColor = color(attributes.getValue("color"));
		} else if (qName.equals("body")) {
			element.body = attributes.getValue("text");
			element.bodyColor = color(attributes.getValue("color"));
		} else if (qName.equals("roamingnotification")) {
			element.disableRoamingNotify = "true".equals(attributes.getValue("disable"));
		} else if (qName.equals("roamingtext")) {
			// A non-null buffer turns on character collection in characters().
			text = new StringBuffer();
		} else if (qName.equals("redirect")) {
			config.redirect = new RedirectLink();
			config.redirect.url = attributes.getValue("url");
		}
	}

	public void characters(char[] ch, int start, int length) {
		if (text != null) {
			text.append(ch, start, length);
		}
	}

	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("roamingtext")) {
			current().roamingText = text.toString();
			// Clearing the buffer stops text outside roamingtext from being collected.
			text = null;
		} else if (qName.equals("shortcut")) {
			// A shortcut inside a strip is the teaser's; any other one joins the list.
			if (strip != null) {
				// strip is non-null only between its start and end tags, so a shortcut nested
				// there becomes the teaser's shortcut instead of a list entry.
				strip.shortcut = shortcut;
			} else {
				config.addShortcut(shortcut);
			}
			shortcut = null;
		} else if (qName.equals("strip")) {
			strip = null;
		}
	}

	/** The innermost open item: the shortcut, else the strip. */
	private Element current() {
		// The shortcut comes first, so content inside a shortcut nested in a strip lands on the
		// shortcut, not on the strip.
		return shortcut != null ? shortcut : strip;
	}

	/**
	 * Escape a value for an XML attribute or text. null gives an empty string.
	 */
	public static String escape(String value) {
		StringBuffer result = new StringBuffer();
		// The null test in the loop condition ends the loop at once for a null value.
		for (int i = 0; value != null && i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '&') {
				result.append("&amp;");
			} else if (c == '<') {
				result.append("&lt;");
			} else if (c == '>') {
				result.append("&gt;");
			} else if (c == '"') {
				// Apostrophes pass through unchanged; attributes written in double quotes, as
				// ConfigData and XmlFragment write them, stay well formed.
				result.append("&quot;");
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	private static int number(String value) {
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	/** "true" and "false" give the flag, anything else leaves it unset. */
	private static Boolean flag(String value) {
		// Three states: Boolean.TRUE, Boolean.FALSE, or null when the attribute is missing or
		// holds other text.
		return "true".equals(value) ? Boolean.TRUE : "false".equals(value) ? Boolean.FALSE : null;
	}

	/** Colours are hex, as Strip writes them; none is -1. */
	private static int color(String value) {
		// Parsed as a long, then narrowed, so eight-digit colours wrap: "ff00" gives 65280, and
		// "ff000000" gives 4278190080, cast to -16777216, which Integer.toHexString writes back as
		// "ff000000".
		return value == null ? -1 : (int) Long.parseLong(value, 16);
	}
}
