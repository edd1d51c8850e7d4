package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen size that a full-screen canvas gets.
 */
final class ScreenInfo {
    /**
     * Never shown. It exists only to ask for the screen size.
     */
    private static final Canvas canvas = new Canvas() {
	protected void paint(Graphics g) {
	}
    };

    static int getWidth() {
	return canvas.getWidth();
    }

    static int getHeight() {
	return canvas.getHeight();
    }
}
