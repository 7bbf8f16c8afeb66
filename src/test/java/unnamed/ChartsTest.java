/*
 * Logs running on today and two days back, then reads the GraphCanvas fields by reflection. This
 * checks the title, the seven bar values, the day labels and the target or secondary label for the
 * duration and weight charts. It also checks the keys that lead back to the chart menus.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.TotalsLimitsTest.day;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Charts > Activity Totals / Body Data draw up to 7 days of bars and the target. */
public class ChartsTest extends PhoneTest {
    @Test
    public void chartsOfTotalsAndBodyData() throws Exception {
        firstRun();
        TotalsLimitsTest.durationLimit("40", "35");
        choose("Activities");
        choose("Running");
        TotalsLimitsTest.logRunning("30", "0", 0);
        TotalsLimitsTest.logRunning("20", "0", 2);
        press("Back");
        press("Back");
        press("Back");
        openMenu(1, 1);
        list("Charts");
        choose("Activity Totals");
        choose("Duration");
        GraphCanvas chart = (GraphCanvas) display.getCurrent();
        assertEquals("Duration (mins)", field(chart, "title"));
        // Only days with entries fill slots, newest last. Yesterday has none, so the two days sit
        // at the right and the five empty slots are 0.
        assertArrayEquals(new float[] {0, 0, 0, 0, 0, 20, 30}, (float[]) field(chart, "values"), 0);
        assertArrayEquals(new String[] {"-", "-", "-", "-", "-", day("dd/MM", 2), day("dd/MM", 0)},
            (String[]) field(chart, "labels"));
        // The target label is the second durationLimit argument, "35".
        assertEquals("35", field(chart, "targetLabel"));
        // FIRE leaves the duration chart for its list; LEFT does the same for the weight chart
        // below.
        key(Canvas.FIRE);
        list("Activity Totals Chart");
        press("Back");
        choose("Body Data");
        choose("Weight");
        chart = (GraphCanvas) display.getCurrent();
        assertEquals("Weight (kg)", field(chart, "title"));
        assertArrayEquals(new float[] {0, 0, 0, 0, 0, 0, 70}, (float[]) field(chart, "values"), 0);
        assertEquals("70", field(chart, "secondaryLabel"));
        key(Canvas.LEFT);
        list("Body Data Chart");
    }
}
