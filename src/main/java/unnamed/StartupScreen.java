/*
 * Splash screen shown while the application starts. It paints the application title and version
 * on white, makes itself current, and after about two seconds a one-shot timer sets the screen it
 * was given current.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StartupScreen extends Canvas {
	/**
	 * Milliseconds the splash stays before nextScreen is shown.
	 */
	private int delay = 2000;
	private String title;
	private String version;

	public StartupScreen(final Display display, final Displayable nextScreen, AppController controller) {
		title = controller.getAppTitle();
		version = controller.getAppVersion();

		display.setCurrent(this);

		final Timer timer = new Timer();

		timer.schedule(new TimerTask() {
			public final void run() {
				display.setCurrent(nextScreen);
				timer.cancel();
			}
		}, delay);
	}

	public final void paint(Graphics graphics) {
		int width = getWidth();
		int height = getHeight();

		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, width, height);

		graphics.setColor(0, 0, 0);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		graphics.drawString(title, width / 2, height / 2, Graphics.BOTTOM | Graphics.HCENTER);

		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.drawString("version " + version, width / 2, height / 2 + 5, Graphics.TOP | Graphics.HCENTER);
	}
}
