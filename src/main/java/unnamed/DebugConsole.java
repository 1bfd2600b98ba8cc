package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

/**
 * The screen that shows what Log writes.
 */
public final class DebugConsole {
	public static Form form = new Form("Debug console");

	static {
		form.addCommand(new Command("Back", Command.BACK, 1));
	}

	private DebugConsole() {
	}
}
