/*
 * Paints the canvas white and draws "Launcher" in black, centred across and starting at
 * mid-height. The constructor adds the shared static continueCommand, so a command listener can
 * compare against it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A plain title screen with a Continue command.
 */
public final class IntroCanvas extends Canvas {
	public static Command continueCommand = new Command("Continue", Command.OK, 1);

	public IntroCanvas() {
		addCommand(continueCommand);
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		g.drawString("Launcher", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	}
}
