package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;

/**
 * The menu. Each entry is the name of the event that selecting it sends to the server.
 */
public final class MenuList extends List {
	public static String[] entries = { "Refresh", "Help", "Feedback" };

	public MenuList() {
		super("Menu", Choice.IMPLICIT, entries, null);
	}
}
