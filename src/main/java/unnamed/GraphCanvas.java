/*
 * Draws a full-screen bar chart of float values, with a label under each bar, a title, and up to
 * two dotted horizontal reference lines. setData measures the screen and fonts and stores the
 * baseline, bar spacing, scale and bar tops in fields. paint only reads those fields and the
 * fonts, so setData must run before the first paint. Any key press hands control back to the
 * controller.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GraphCanvas extends Canvas {

    private AppController controller;
    private String[] labels;
    private byte barCount;
    /**
     * Number of placeholder bars used when setData receives null values.
     */
    private static byte defaultBarCount;
    private String title;
    private int width;
    private int height;
    private int centerX;
    private int barSpacing;
    /**
     * Y of the horizontal axis: bars rise from it and labels are drawn below it.
     */
    private int baselineY;
    private static Font smallFont;
    private static Font titleFont;
    private int fontHeight;
    private float[] values;
    private String targetLabel;
    private int targetY;
    /**
     * Y of each bar's top, computed in setData as baselineY minus the scaled value.
     */
    public int[] barTops;
    /**
     * Font height plus 8 pixels, kept free at the top for the title, so graphHeight is baselineY
     * minus this.
     */
    private int rowHeight;
    private int graphHeight;
    private int secondaryY;
    private String secondaryLabel;
    private int secondaryLabelX;
    // true when the bar labels do not fit on one row and are drawn on two alternating rows
    private boolean labelsStaggered;
    private boolean hasData;

    static {
        defaultBarCount = 7;
    }

    /**
     * Full-screen mode lets the chart use the whole display; sizes are read later in setData.
     */
    public GraphCanvas(AppController controller) {

        this.labelsStaggered = false;
        this.hasData = true;
        this.controller = controller;
        setFullScreenMode(true);
    }

    /**
     * Recomputes every layout field from the current screen size and then requests a repaint. The
     * controller passed here replaces the one given to the constructor.
     */
    public final void setData(String title, float[] values, String[] labels, float targetValue, boolean hasData, String caption, float secondaryValue, String secondaryLabel, String targetLabel, AppController controller) {
        
        this.title = title;
        this.values = values;
        this.labels = labels;
        this.hasData = hasData;
        this.controller = controller;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.width = getWidth();
        this.height = getHeight();
        this.centerX = this.width / 2;
        this.fontHeight = smallFont.getHeight();
        this.rowHeight =this.fontHeight+ 8;
        this.labelsStaggered = false;
      
        // With null values, seven zero bars labelled "-" are shown and the labels argument is
        // ignored. Otherwise labels needs at least one entry per value.
        if (this.values != null) {
            
            this.barCount = (byte) this.values.length;
            
        } else {
            
            this.barCount = defaultBarCount;
            this.labels = new String[this.barCount];
            this.values = new float[this.barCount];

            for (byte index = 0; index < this.barCount; ++index) {
                this.labels[index] = "-";
                this.values[index] = 0.0F;
            }
        }

        int totalStringWidth = 0;
        // Splits the width into barCount+1 gaps so that bar i, counted from 1, sits at
        // i*barSpacing; for example width 240 and 7 bars give spacing 30 and bars at 30 through
        // 210.
        this.barSpacing = this.width / (this.barCount + 1);

        for (byte index = 0; index < this.barCount; ++index) {
            // Each label gets 2 pixels of padding, and one label wider than a gap is enough to
            // force two label rows.
            final int stringWidth = smallFont.stringWidth(this.labels[index]) + 2;
            totalStringWidth += stringWidth;

            if (stringWidth > this.barSpacing) {
                this.labelsStaggered = true;
            }
        }

        // Two label rows need one more font height under the axis; with height 320 and font height
        // 14 the baseline is 290 when staggered and 304 otherwise.
        if (totalStringWidth > this.width - this.barSpacing || this.labelsStaggered) {

            this.baselineY = this.height - this.fontHeight - this.fontHeight - 2;
            this.labelsStaggered = true;

        } else {

            this.baselineY = this.height - this.fontHeight - 2;
            this.labelsStaggered = false;
        }

        this.graphHeight = this.baselineY - this.rowHeight;
        double valuePerPixel = 0.0;

        // scale so that the larger of the two reference lines fills the graph height
        if (targetValue > secondaryValue) {
            valuePerPixel = targetValue / this.graphHeight;
        } else {
            valuePerPixel = secondaryValue / this.graphHeight;
        }

        this.barTops = new int[this.barCount];

        for (byte index = 0; index < this.barCount; ++index) {
            // For example, target 100 over graphHeight 270 gives about 0.37 units per pixel, so a
            // value of 50 rises 135 pixels; the int cast truncates.
            this.barTops[index] = this.baselineY - (int) (this.values[index] / valuePerPixel);
        }

        this.targetY = this.baselineY - (int) (targetValue / valuePerPixel);
        this.secondaryY = this.baselineY - (int) (secondaryValue / valuePerPixel);

        // An empty label is how paint knows to skip the reference line, so a zero or negative
        // reference value, or no bars, hides it.
        if (this.barCount > 0 && targetValue > 0.0F) {
            this.targetLabel = targetLabel;
        } else {
            this.targetLabel = "";
        }

        if (this.barCount > 0 && secondaryValue > 0.0F) {
            this.secondaryLabel = secondaryLabel;
            // Right-aligns the secondary label with a 2-pixel margin.
            this.secondaryLabelX = this.width - smallFont.stringWidth(secondaryLabel) - 2;
        } else {
            this.secondaryLabel = "";
            this.secondaryLabelX = 0;
        }

        this.repaint();
    }

    /**
     * Draws the background and title first, then the axis and each bar, and the reference lines
     * last so that they lie over the bars.
     */
    public final void paint(Graphics g) {

        g.setColor(16777215);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(0);
        g.setFont(titleFont);
        g.drawString(this.title, this.centerX, 3, Graphics.TOP | Graphics.HCENTER);

        // The message is drawn at mid-height, and the axis and bars are still drawn after it.
        if (!this.hasData) {

            g.setColor(12320768);
            g.setFont(titleFont);
            g.drawString("No data to graph", this.centerX, this.height / 2, Graphics.TOP | Graphics.HCENTER);
        }
      
        g.setColor(0);
        g.setFont(smallFont);
        g.drawLine(0, this.baselineY, this.width, this.baselineY);
      
        // Counts from 1 so that x = index*barSpacing matches the layout; the arrays are read at
        // index-1.
        for (byte index = 1; index <= this.barCount; ++index) {
            g.setColor(0);

            // When staggered, labels of odd bars sit one font height above the bottom edge and
            // those of even bars sit on it. Each label is centred by subtracting half its width.
            if (this.labelsStaggered && index % 2 != 0) {               
                
                g.drawString(this.labels[index - 1], index * this.barSpacing - smallFont.stringWidth(this.labels[index - 1]) / 2, this.height - this.fontHeight, Graphics.BOTTOM | Graphics.LEFT);
        
            } else {
                g.drawString(this.labels[index - 1], index * this.barSpacing - smallFont.stringWidth(this.labels[index - 1]) / 2, this.height, Graphics.BOTTOM | Graphics.LEFT);
            }

            // Even bars get a dotted connector from the axis down to their lower label row.
            if (this.labelsStaggered && index % 2 == 0) {
                
                g.setColor(10066329);
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawLine(index * this.barSpacing, this.baselineY, index * this.barSpacing, this.baselineY + this.fontHeight);
            }

            // The stroke style stays set on the Graphics, so it is reset to solid before the tick
            // and the bar.
            g.setColor(0);
            g.setStrokeStyle(Graphics.SOLID);
            g.drawLine(index * this.barSpacing, this.baselineY - 2, index * this.barSpacing, this.baselineY);

            // Zero values draw no bar. A bar is 4 pixels wide: black edges at x-1 and x+2 and
            // coloured columns at x and x+1.
            if (this.values[index - 1] != 0.0F) {

                g.drawLine(index * this.barSpacing - 1, this.barTops[index - 1], index * this.barSpacing - 1, this.baselineY);
                g.drawLine(index * this.barSpacing + 2, this.barTops[index - 1], index * this.barSpacing + 2, this.baselineY);
                g.setColor(5802481);
                g.drawLine(index * this.barSpacing + 1, this.barTops[index - 1], index * this.barSpacing + 1, this.baselineY);
                g.drawLine(index * this.barSpacing, this.barTops[index - 1], index * this.barSpacing, this.baselineY);
            }
        }

        // The dotted stroke set here applies to both reference lines.
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor(55808);

        if (!this.secondaryLabel.equals("")) {
            g.drawLine(0, this.secondaryY, this.width, this.secondaryY);
            g.drawString(this.secondaryLabel, this.secondaryLabelX, this.secondaryY, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.setColor(12320768);

        if (!this.targetLabel.equals("")) {
            g.drawLine(0, this.targetY, this.width, this.targetY);
            // "Target" is written just above the line and the target label about one font height
            // below it.
            g.drawString("Target", 3, this.targetY, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(this.targetLabel, 3, this.targetY + this.fontHeight + 2, Graphics.BOTTOM | Graphics.LEFT);
        }

    }

    /**
     * Any key returns to the controller with -1.
     */
    public final void keyPressed(int keyCode) {
        controller.goBack((byte) -1);
    }
}
