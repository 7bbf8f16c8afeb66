/*
 * Tests tracked activities, whose limits count how often an activity is logged in a day. The tests
 * run in name order, and each starts where the previous one ended. Test a tracks Running, 5 mph
 * with max and target 1 and logs it twice, b edits and deletes it, and c fills five slots and is
 * refused a sixth. track reuses the Search screen and TotalsLimitsTest.limits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Activity > Tracked Activities, limits on how often an activity is logged a day. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackedLimitsTest extends PhoneTest {
    /**
     * Full list label of the tracked activity, used in list rows and warning text.
     */
    static final String RUN = "Running, 5 mph (12 min/mile)";

    @Test
    public void a_trackedActivityLoggedPastItsLimitsWarns() throws Exception {
        firstRun();
        openMenu(0, 2);
        list("Activity");
        choose("Tracked Activities");
        assertEquals("Choose Activity...|", strings(list("Tracked Activity")));
        track("Running, 5 mph");
        assertEquals("Choose Activity...| |1. " + RUN + "|", strings(list("Tracked Activity")));
        press("Back");
        choose("Activities");
        choose("Running");
        TotalsLimitsTest.logRunning("30", "0", 0); // once today: at max 1 and target 1, no warning
        list("Activities");
        TotalsLimitsTest.logRunning("30", "0", 0); // twice: past both
        // Unlike totals limits, the maximum warning comes before the target one.
        assertEquals("Exceeded maximum limit for " + RUN + "\nExceeded target limit for " + RUN + "\n",
            alert("Limits Warning"));
        press("OK");
    }

    @Test
    public void b_trackedLimitsEditedThenDeleted() throws Exception {
        press("Back");
        press("Back");
        choose("Tracked Activities");
        choose("1. " + RUN);
        type("Max", "4");
        press("Save");
        press("OK");
        choose("1. " + RUN);
        String text = text();
        // The detail text keeps Min at 0 and shows the new Max of 4.
        assertTrue(text, text.contains("Set min/max and target limits for \"" + RUN + "\".\nMin Limit: 0\nMax Limit: 4\n"));
        press("Back");
        highlight("1. " + RUN);
        press("Delete");
        press("OK");
        assertEquals("Choose Activity...|", strings(list("Tracked Activity")));
    }

    @Test
    public void c_sixthTrackedActivityRefused() throws Exception {
        // Five activities from the running results fill the list that test b emptied.
        for (String a : new String[] {"Running, 5", "Running, 6", "Running, 7", "Running, cross", "Running, stairs"}) {
            track(a);
        }
        choose("Choose Activity");
        assertEquals("Only up to 5 tracked items can be saved, please delete an item to proceed", alert("Warning"));
        press("OK");
    }

    /** Chooses Search, finds activity among "running" and saves limits min 0, max 1, target 1. */
    static void track(String activity) throws Exception {
        choose("Choose Activity");
        form("Search");
        type("Search", "running");
        press("Search");
        choose("Running");
        choose(activity);
        TotalsLimitsTest.limits("0", "1", "1");
    }
}
