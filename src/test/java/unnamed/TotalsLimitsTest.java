/*
 * Tests Activity Limits on the day's totals and holds helpers that TrackedLimitsTest reuses. The
 * tests run in name order, and each later one starts on the screen the previous one left. Test a
 * adds a Duration limit and logs past it, b edits and deletes that limit, and c checks refused
 * values and the cap of three limits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Activity > Activity Limits on the day's totals. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TotalsLimitsTest extends PhoneTest {
    @Test
    public void a_limitAddedThenActivityLoggedPastItWarns() throws Exception {
        firstRun();
        openMenu(0, 2);
        list("Activity");
        choose("Activity Limits");
        assertEquals("Choose Activity Item...|", strings(list("Activity Totals Limits")));
        choose("Choose Activity Item");
        choose("Duration");
        limits("0", "20", "10");
        // Saved limits appear below the prompt after a blank row, numbered from 1.
        assertEquals("Choose Activity Item...| |1. Duration|", strings(list("Activity Totals Limits")));
        press("Back");
        choose("Activities");
        choose("Running");
        logRunning("30", "0", 0); // past target 10 and max 20
        // For totals, the target warning comes before the maximum one.
        assertEquals("Exceeded target limit for Duration\nExceeded maximum limit for Duration\n", alert("Limits Warning"));
        press("OK");
    }

    @Test
    public void b_limitEditedThenDeleted() throws Exception {
        // Starts where test a ended, after the saved-activity alert; two Backs lead back to the
        // menu holding Activity Limits.
        press("Back");
        press("Back");
        choose("Activity Limits");
        choose("1. Duration");
        form("Set Limits");
        type("Max", "40");
        press("Save");
        press("OK");
        // Reopening the item shows the stored values: Max is now 40 and Target keeps its 10.
        choose("1. Duration");
        String text = text();
        assertTrue(text, text.contains("Max Limit (mins): 40\nTarget Limit (mins): 10\n"));
        press("Back");
        highlight("1. Duration");
        press("Delete");
        assertEquals("Are you sure you want to delete this item?", alert("Warning"));
        press("OK");
        assertEquals("Choose Activity Item...|", strings(list("Activity Totals Limits")));
    }

    @Test
    public void c_badValuesAndAFourthLimitRefused() throws Exception {
        // Starts on the empty limits list left by test b.
        choose("Choose Activity Item");
        choose("Calories");
        // Each row holds min, max, target and the expected error; after each alert the Set Limits
        // form stays open for the next try.
        String[][] bad = {{"-1", "2", "1", "Value for \"Min Limit\" must be greater than 0"},
            {"5", "2", "3", "Max limit is greater than min limit"},
            {"0", "0", "0", "Min, Max and Target limits are all zero"}};
        for (String[] b : bad) {
            type("Min", b[0]);
            type("Max", b[1]);
            type("Target", b[2]);
            press("Save");
            assertEquals(b[3], alert("Error"));
            press("OK");
            form("Set Limits");
        }
        press("Back");
        press("Back");
        // Three limits fill the list, Duration again since test b deleted it; choosing a fourth is
        // then refused.
        for (String item : new String[] {"Calories", "Duration", "Distance"}) {
            choose("Choose Activity Item");
            choose(item);
            limits("0", "20", "10");
        }
        choose("Choose Activity Item");
        assertEquals("Only up to 3 limits can be saved, please delete an item to proceed", alert("Warning"));
    }

    /** From the main menu, Activity > Activity Limits: adds a Duration limit, back to the Activity menu. */
    static void durationLimit(String max, String target) throws Exception {
        openMenu(0, 2);
        list("Activity");
        choose("Activity Limits");
        choose("Choose Activity Item");
        choose("Duration");
        limits("0", max, target);
        press("Back");
    }

    /** Fills the Set Limits form, ticks the alert box, saves and dismisses "Limits Saved". */
    static void limits(String min, String max, String target) throws Exception {
        form("Set Limits");
        type("Min", min);
        type("Max", max);
        type("Target", target);
        pick("", 0);
        press("Save");
        assertEquals("Limits Saved", alert("Limits Saved"));
        press("OK");
    }

    /** From the Running activities: logs "Running, 5 mph" days ago and dismisses the saved alert. */
    static void logRunning(String minutes, String metres, int days) throws Exception {
        choose("Running, 5 mph");
        form("Activity");
        type("Duration", minutes);
        type("Distance", metres);
        // days is widened to long before multiplying, so the milliseconds cannot overflow int; the
        // date is days × 24 h before the current clock.
        dateField().setDate(new Date(System.currentTimeMillis() - days * 86400000L));
        press("Save");
        alert("Activity Saved");
        press("OK");
    }

    /** The date days ago in the pattern. */
    static String day(String pattern, int days) {
        // Same days-before-now instant as logRunning, formatted by SimpleDateFormat in the default
        // locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }
}
