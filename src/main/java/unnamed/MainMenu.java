/*
 * Shows a 3 by 3 grid of icons as the main menu. Keys move the selection, the canvas title shows
 * the selected label, and Fire hands control to the AppController. refresh starts a timer that
 * steps pulse from 0 to 5 and repaints, so the red double frame around the selected icon shrinks
 * inward; select ends that timer on its next tick. labels, iconNames and icons are all
 * indexed as [row][column], and keyPressed keeps selectedRow and selectedColumn between 0 and 2.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * this class is the main menu of the application.
 */
public final class MainMenu extends Canvas {
    /**
     * Milliseconds between pulse steps.
     */
    private short period = 160;
    /**
     * Inset of the selection frame in pixels, cycling from 0 to 5; keyPressed sets it back to 0.
     */
    private int pulse = 0;

    private Timer timer;
    /**
     * Set by select and read by the timer task, which does the actual cancel on the timer's
     * own thread.
     */
    private boolean stopRequested = false;

    private int width;
    private int height;

    private int cellWidth;
    private int cellHeight;
    private int frameWidth;
    private int frameHeight;
    private int iconOffsetX;
    private int iconOffsetY;
    private int marginX;
    private int marginY;

    /**
     * Selected cell, each value between 0 and 2, used to index labels and icons as [row][column].
     */
    public int selectedColumn;
    public int selectedRow;

    private static final String[][] labels = {
        {"Health Summary", "Medication", "Activity"},
        {"Analysis", "Charts", "Personal"},
        {"Help", "Connect", "Exit"}
    };
    private static final String[][] iconNames = {
        {"binoc.png", "pill.png", "ball.png"},
        {"analysis.png", "chart.png", "personal.png"},
        {"help.png", "arrows.png", "exit.png"}
    };
    private Image[][] icons;

    /**
     * a reference to the globally used <code>AppController</code>,
     * which is the 'communication hub' of the application.
     */
    private AppController controller;

    public MainMenu(AppController controller) {
        // get a reference to the application controller
        // in order to communicate visual events to requests.
        this.controller = controller;

        // first of all switch off fullscreen mode.
        setFullScreenMode(false);

        // select the title for the cavnas.
        setTitle("HealthLog");

        // initialise most essential member data
        width = getWidth();
        height = getHeight();
        // Each cell is a third of the canvas. For a 240 by 300 canvas this gives 80 by 100 cells,
        // frames of 72 by 92 with a 4-pixel margin, and a 20 by 20 area centred at (30, 40) inside
        // the cell for the icon.
        cellWidth = width / 3;
        cellHeight = height / 3;
        frameWidth = cellWidth - 8;
        frameHeight = cellHeight - 8;
        iconOffsetX = (cellWidth - 20) / 2;
        iconOffsetY = (cellHeight - 20) / 2;
        marginX = (cellWidth - frameWidth) / 2;
        marginY = (cellHeight - frameHeight) / 2;

        // the following allocates memory for and
        // loads menu icons.
        icons = new Image[3][3];

        // Loads images as resources under /images/ by file name; an IOException is only printed,
        // and the constructor still completes.
        try {
            for (byte r = 0; r < 3; r++) {
                for (byte c = 0; c < 3; c++) {
                    icons[r][c]
                            = Image.createImage("/images/" + iconNames[r][c]);
                }
            }
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
        }

        // initially select center button in the top row
        // of the 3x3 table.
        selectedColumn = 1;
        // Starts on row 0, column 1, whose label is Medication.
        selectedRow = 0;

        // init the title of the MainMenu with the
        // label of the selected button.
        setTitle(labels[selectedRow][selectedColumn]);
    }

    public final void refresh() {
        // Each call creates a new Timer and restarts the pulse at 0.
        pulse = 0;

        timer = new Timer();

        timer.schedule(new TimerTask() {
            public final void run() {
                // The task cancels itself and its timer from inside run, then clears the flag so a
                // later refresh and select pair works again; this last tick still advances
                // pulse and repaints.
                if (stopRequested) {
                    cancel();

                    timer.cancel();
                    timer = null;

                    stopRequested = false;
                }
                pulse++;

                // Wrapping after 5 gives six steps, so one cycle takes about 960 ms at the 160 ms
                // period.
                if (pulse > 5) {
                    pulse = 0;
                }
                // last, but not least: repaint.
                repaint();
            }
        }, 0, period);
    }

    public final void select() {
        // Flags a stop only while a timer exists; the stop takes effect on the next tick, up to
        // 160 ms later.
        if (timer != null)
            stopRequested = true;
    }

    public final void paint(Graphics g) {
        // first fill with white..
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);

        for (byte c = 0; c < 3; c++) {
            for (byte r = 0; r < 3; r++) {
                // The selected cell gets two nested red rectangles inset by pulse; at pulse 5 the
                // outer one starts 9 pixels into the cell (4 margin plus 5) and is 10 pixels
                // smaller each way than at pulse 0.
                if (c == selectedColumn && r == selectedRow) {
                    g.setColor(0xff0000);

                    g.drawRect(c * cellWidth + marginX + pulse,
                            r * cellHeight + marginY + pulse,
                            frameWidth - pulse * 2, frameHeight - pulse * 2);

                    // The second rectangle is one pixel further in on every side, which makes the
                    // frame two pixels thick.
                    g.drawRect(c * cellWidth + marginX + pulse + 1,
                            r * cellHeight + marginY + pulse + 1,
                            frameWidth - pulse * 2 - 2,
                            frameHeight - pulse * 2 - 2);
                }

                // always fill with the icon.
                g.drawImage(icons[r][c], c * cellWidth + iconOffsetX,
                        r * cellHeight + iconOffsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * directly receives keyEvents from the hosting MIDlet-thread
     * and processes or delegates them.
     *
     * @param keyCode keyCode of the key that was pressed.
     */
    public final void keyPressed(int keyCode) {
        // getGameAction turns the device-specific key code into a direction or Fire; any other key
        // only updates the title and repaints.
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
                // Left and right move through the nine cells in reading order: left from column 0
                // goes to column 2 of the row above, and from row 0 column 0 to row 2 column 2.
                if (selectedColumn > 0) {
                    selectedColumn--;
                }
                else {
                    // wrap around!
                    selectedColumn = 2;

                    if (selectedRow > 0) {
                        selectedRow--;
                    }
                    else {
                        selectedRow = 2;
                    }
                }
                break;

            case Canvas.RIGHT:
                if (selectedColumn < 2) {
                    selectedColumn++;
                }
                else {
                    // wrap around to the right again
                    // when reaching the end
                    selectedColumn = 0;

                    // Right from column 2 goes to column 0 of the next row, and from the last cell
                    // back to row 0 column 0.
                    if (selectedRow < 2) {
                        selectedRow++;
                    }
                    else {
                        selectedRow = 0;
                    }
                }
                break;

            case Canvas.UP:
                // Up and down stop at the grid edges instead of wrapping.
                if (selectedRow > 0) {
                    selectedRow--;
                }
                break;

            case Canvas.DOWN:
                if (selectedRow < 2) {
                    selectedRow++;
                }
                break;

            case Canvas.FIRE:
                // trigger presentation of the selected screen.
                controller.onMainMenuSelected();
                break;
        }

        // set the title of the canvas, according to the label
        // of the currently selected button.
        setTitle(labels[selectedRow][selectedColumn]);

        // reset any pulsation and repaint canvas in order to
        // visually announce the shift of the selection pointer.
        pulse = 0;

        // last, but not least: repaint.
        repaint();
    }
}
