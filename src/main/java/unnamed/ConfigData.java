package unnamed;

import java.util.Vector;

/**
 * One data set of the launcher: settings, teaser, shortcuts and, in a server reply, a redirect.
 */
public final class ConfigData {
	public Configuration config;
	public Teaser teaser;
	public RedirectLink redirect;
	public Vector shortcuts = new Vector();
	public String revision;

	public final int getShortcutCount() {
		return shortcuts.size();
	}

	public final XmlFragment getShortcut(int index) {
		return (XmlFragment) shortcuts.elementAt(index);
	}

	public final void addShortcut(XmlFragment shortcut) {
		shortcuts.addElement(shortcut);
	}

	public final void addShortcuts(Vector items) {
		for (int i = 0; i < items.size(); i++) {
			shortcuts.addElement(items.elementAt(i));
		}
	}

	public final void clearShortcuts() {
		shortcuts.removeAllElements();
	}

	public final void removeShortcut(int index) {
		shortcuts.removeElementAt(index);
	}

	/**
	 * Build the XML that is stored and sent to the server. The redirect is not part of it.
	 * 
	 * @return xml data
	 */
	public final String toXml() {
		StringBuffer result = new StringBuffer();
		result.append("<launcher revision=\"").append(ConfigHandler.escape(revision)).append("\">");
		if (config != null) {
			result.append(config.toXml());
		}
		if (teaser != null) {
			result.append(teaser.toXml());
		}
		for (int i = 0; i < shortcuts.size(); i++) {
			result.append(getShortcut(i).toXml());
		}
		result.append("</launcher>");
		return result.toString();
	}
}
