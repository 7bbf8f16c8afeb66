/*
 * Logs running entries on two days against a duration limit, and sets a weight target. It then
 * checks the per-day text in Analysis for duration, distance, weight and BMI.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.TotalsLimitsTest.day;
import static unnamed.TotalsLimitsTest.durationLimit;
import static unnamed.TotalsLimitsTest.logRunning;

import org.junit.Test;

/** Analysis > Activity Totals and Body Data, values per day; body weight with its target. */
public class AnalysisTest extends PhoneTest {
    @Test
    public void totalsAndBodyDataPerDay() throws Exception {
        firstRun();
        // Sets the duration limit's max and target first, since the activity entries are logged
        // after it.
        durationLimit("100", "60");
        choose("Activities");
        choose("Running");
        logRunning("30", "4000", 0);
        logRunning("20", "3000", 1);
        // The third entry adds 5 minutes and no distance to today, so today shows 35mins and
        // 4000m.
        logRunning("5", "0", 0);
        press("Back");
        press("Back");
        press("Back");
        openMenu(1, 2);
        list("Personal");
        choose("Body Data");
        choose("Weight");
        type("Weight Target", "65");
        press("Save");
        press("OK");
        press("Back");
        press("Back");
        openMenu(1, 0);
        list("Analysis");
        choose("Activity Totals");
        choose("Duration");
        String today = day("dd/MM/yyyy", 0);
        // The third logRunning argument is days back: today, then yesterday.
        assertEquals("Values for \"Duration\"\n\n" + today + " 35mins\n" + day("dd/MM/yyyy", 1) + " 20mins\n\n", text());
        press("Back");
        choose("Distance");
        assertEquals("Values for \"Distance\"\n\n" + today + " 4000m\n" + day("dd/MM/yyyy", 1) + " 3000m\n\n", text());
        press("Back");
        press("Back");
        choose("Body Data");
        choose("Weight");
        // Weight 70 comes from the first-run profile, shown with the 65kg target saved above.
        assertEquals("Values for \"Weight\"\n\n" + today + " 70kg  target: 65kg\n\n", text());
        press("Back");
        choose("BMI");
        assertEquals("Values for \"BMI\"\n\nUnderweight = <18.5 \nNormal weight = 18.5-24.9 \nOverweight = 25-29.9 \n"
            + "Obesity = BMI of 30 or greater\n\n" + today + " 22.857\n\n", text());
    }
}
