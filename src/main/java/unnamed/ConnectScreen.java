/*
 * Shows a busy indicator and an optional status message. A timer started in the constructor
 * advances angle every 100 ms and repaints. paint draws four quarter arcs rotated by that angle,
 * with the message centred below them or, when it is too wide, wrapped character by character.
 * setMessage may be called at any time and repaints at once.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ConnectScreen extends Canvas {
	private int angle = 0;
	/**
	 * Positions in a full turn, so each tick turns the arcs 360 / 20 = 18 degrees.
	 */
	private int steps = 20;
	private int interval = 100;
	private int width = getWidth();
	private int height = getHeight();
	private int arcX;
	private int arcY;
	/**
	 * The circle diameter is a fifth of the shorter side, e.g. 40 pixels on a 200 by 320 screen;
	 * width and height are read only once, at construction.
	 */
	private int arcSize = Math.min(width, height) / 5;

	/**
	 * A string containing the message currently being displayed.
	 */
	private String message;

	/**
	 * Standard constructor which sets up the timer to rotate the arcs.
	 */
	public ConnectScreen() {
		// Centres the circle horizontally and places its top one diameter above the one-third
		// line; with the figures above, 320 / 3 - 40 = 66.
		arcX = width / 2 - arcSize / 2;
		arcY = height / 3 - arcSize;

		final Timer timer = new Timer();

		timer.schedule(new TimerTask() {
			public final void run() {
				// The modulo keeps angle between 0 and 19, so the offset in paint stays between 0
				// and -342 degrees.
				angle = (angle + 1) % steps;
				repaint();
			}
		}, 0, interval);
	}

	/**
	 * Sets the message that is to be displayed.
	 *
	 * @param message String containing the message to display.
	 */
	public final void setMessage(String message) {
		this.message = message;
		repaint();
	}

	/**
	 * Paint the canvas.
	 *
	 * @param graphics The <code>Graphics</code> object to use to paint the
	 * 	canvas.
	 */
	public final void paint(Graphics graphics) {
		// The offset is negative so the arcs turn clockwise as angle grows; angle 5 gives -90
		// degrees.
		final int offset = -(angle * 360 / steps);

		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, width, height);

		graphics.setColor(0, 0, 0);
		// Outlined and filled quarters alternate; the outline uses size minus one so it stays
		// inside the same bounds as the filled quarters.
		graphics.drawArc(arcX, arcY, arcSize - 1, arcSize - 1, 0 + offset, 90);
		graphics.fillArc(arcX, arcY, arcSize, arcSize, 90 + offset, 90);
		graphics.drawArc(arcX, arcY, arcSize - 1, arcSize - 1, 180 + offset, 90);
		graphics.fillArc(arcX, arcY, arcSize, arcSize, 270 + offset, 90);

		if (message != null) {
			final int margin = 5;
			int charCount = message.length();
			char[] charArray;

			graphics.setColor(50, 50, 255);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

			Font f = graphics.getFont();

			if (f.stringWidth(message) < width) {
				// The text is anchored by its bottom edge, one diameter plus 5 pixels below the
				// bottom of the circle.
				graphics.drawString(message, width / 2, arcY + arcSize * 2 + 5, Graphics.BOTTOM | Graphics.HCENTER);
			}
			else {
				charArray = new char[charCount];
				message.getChars(0, message.length(), charArray, 0);

				int lineWidth = 0;
				int stringWidth = 0;
				int textX = 0;
				int lineHeight = f.getHeight();
				int textY = arcY + arcSize * 2 + 5;

				for (int counter = 0; counter < charArray.length; counter++) {

					char c = charArray[counter];

					// At a space, stringWidth is set to the width of the following word, measured
					// up to the next space or the end of the message.
					if (c == ' ') {
						int lookAhead = 1;

						while ((counter + lookAhead < charArray.length)
								&& (charArray[counter + lookAhead] != ' ')) {
							stringWidth += f.charWidth(charArray[counter + lookAhead]);
							lookAhead++;
						}
					}

					// For a space, this asks whether the next word still fits; for other
					// characters stringWidth is 0, so a break happens only when the line itself is
					// full. On a break the character is drawn at the start of the new line, and
					// lineWidth restarts with its width, or at 0 for a space.
					if (lineWidth + stringWidth + margin > width) {
						textX = 0;
						textY += lineHeight;
						lineWidth = (c == ' ') ? 0 : f.charWidth(c);
					}
					else {
						lineWidth += f.charWidth(c);
					}

					// margin is the 5-pixel left margin; textX then takes lineWidth, so the next
					// character is placed right after this one.
					graphics.drawChar(c , textX + margin, textY, Graphics.TOP | Graphics.LEFT);
					textX = lineWidth;
					stringWidth = 0;
				}
			}
		}
	}
}
