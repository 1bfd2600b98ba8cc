package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.lorvozo.globallauncher.Controller;

/**
 * The launcher screen: the teaser on top (index -1), then one row a shortcut. UP and DOWN move
 * the selection, FIRE opens it and 0 shows the menu. An alert is drawn over the rest and takes
 * the keys: FIRE accepts it, any other key dismisses it.
 */
public final class MainCanvas extends Canvas {
	public static final int MODE_NORMAL = 0;
	public static final int MODE_DELETE = 2;

	public int mode = MODE_NORMAL;
	/** What accepting the last alert asks for: 0 open the selected item, 1 the delete view. */
	public int action;
	public int selectedIndex = -1;

	private Controller controller;
	private String alertText;
	private int alertType;

	public MainCanvas(Controller controller) {
		this.controller = controller;
		refresh();
	}

	public void setMode(int mode) {
		this.mode = mode;
		repaint();
	}

	public void showAlert(String text, int type) {
		alertText = text;
		alertType = type;
		repaint();
	}

	/**
	 * Takes the alert down and sets action from its type: 0 for a roaming notice, 1 for too many
	 * shortcuts.
	 */
	public void resolveAction() {
		action = alertType;
		alertText = null;
		repaint();
	}

	/**
	 * Keeps selectedIndex on an item that exists: -1 only while there is a teaser.
	 */
	public void refresh() {
		int first = controller.hasActiveTeaser() ? -1 : 0;
		int last = controller.appData.getShortcutCount() - 1;
		if (selectedIndex > last) {
			selectedIndex = last;
		}
		if (selectedIndex < first) {
			selectedIndex = first;
		}
	}

	protected void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (alertText != null) {
			if (gameAction == FIRE) {
				controller.onMainCanvasAction();
			} else {
				alertText = null;
			}
		} else if (keyCode == KEY_NUM0) {
			controller.showMenu();
		} else if (gameAction == UP || gameAction == DOWN) {
			selectedIndex += gameAction == UP ? -1 : 1;
			refresh();
		} else if (gameAction == FIRE && selectedIndex < controller.appData.getShortcutCount()) {
			controller.onItemClicked(selectedIndex);
		}
		repaint();
	}

	protected void paint(Graphics g) {
		Font font = Font.getDefaultFont();
		int width = getWidth();
		int height = getHeight();
		int rowHeight = Math.max(font.getHeight(), 16) + 4;
		int y = 0;
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		if (mode == MODE_DELETE) {
			g.setColor(0xCC0000);
			g.fillRect(0, 0, width, rowHeight);
			g.setColor(0xFFFFFF);
			g.drawString("Select a shortcut to delete", 2, 2, Graphics.TOP | Graphics.LEFT);
			y = rowHeight;
		}
		if (controller.hasActiveTeaser()) {
			Strip bundle = controller.appData.teaser.bundle;
			int teaserHeight = 2 * font.getHeight() + 6;
			Image image = bundle.thumbnail != null ? bundle.thumbnail : bundle.logo;
			if (image != null) {
				teaserHeight = Math.max(teaserHeight, image.getHeight() + 4);
			}
			drawItem(g, bundle, y, teaserHeight, selectedIndex == -1);
			y += teaserHeight;
			g.setColor(0x808080);
			g.drawLine(0, y - 1, width, y - 1);
		}
		// Rows scroll so that the selected shortcut stays on screen.
		int first = Math.max(0, selectedIndex - (height - y) / rowHeight + 1);
		for (int i = first; i < controller.appData.getShortcutCount() && y < height; i++) {
			drawItem(g, controller.appData.getShortcut(i), y, rowHeight, i == selectedIndex);
			y += rowHeight;
		}
		if (alertText != null) {
			drawAlert(g, font);
		}
	}

	/**
	 * Draws an item's image with its title and, where there is room, its body.
	 */
	private void drawItem(Graphics g, Element item, int y, int itemHeight, boolean selected) {
		if (selected) {
			g.setColor(mode == MODE_DELETE ? 0xFFC0C0 : 0xC0D8FF);
			g.fillRect(0, y, getWidth(), itemHeight);
		}
		int x = 2;
		Image image = item.thumbnail != null ? item.thumbnail : item.logo;
		if (image != null) {
			g.drawImage(image, x, y + 2, Graphics.TOP | Graphics.LEFT);
			x += image.getWidth() + 4;
		}
		g.setColor(item.titleColor != -1 ? item.titleColor : 0x000000);
		String text = item.title != null ? item.title : item.name;
		if (text != null) {
			g.drawString(text, x, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		int lineHeight = g.getFont().getHeight();
		if (item.body != null && itemHeight >= 2 * lineHeight + 4) {
			g.setColor(item.bodyColor != -1 ? item.bodyColor : 0x404040);
			g.drawString(item.body, x, y + 2 + lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawAlert(Graphics g, Font font) {
		Vector lines = wrap(alertText, font, getWidth() - 16);
		int lineHeight = font.getHeight();
		int boxHeight = (lines.size() + 1) * lineHeight + 8;
		int top = Math.max(0, (getHeight() - boxHeight) / 2);
		g.setColor(0xFFFFE0);
		g.fillRect(4, top, getWidth() - 8, boxHeight);
		g.setColor(0x000000);
		g.drawRect(4, top, getWidth() - 9, boxHeight - 1);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), 8, top + 4 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
		g.drawString("FIRE: OK", getWidth() / 2, top + 4 + lines.size() * lineHeight, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Breaks text into lines no wider than width, at spaces.
	 */
	private static Vector wrap(String text, Font font, int width) {
		Vector lines = new Vector();
		String line = "";
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end == -1) {
				end = text.length();
			}
			String word = text.substring(start, end);
			if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
				lines.addElement(line);
				line = word;
			} else {
				line = line.length() > 0 ? line + " " + word : word;
			}
			start = end + 1;
		}
		lines.addElement(line);
		return lines;
	}
}
