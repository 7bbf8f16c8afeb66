/*
 * Logs a built-in activity and checks both the saved alert and the Health Summary totals. A zero
 * duration is refused. A 180-minute run is saved with kcal derived from the first-run BMR. Logging
 * it again for 30 minutes adds to today's figures.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Activity > Activities > a group > an activity, logged with the kcal from the BMR. */
public class LogActivityTest extends PhoneTest {
    @Test
    public void logsActivityWithKcalFromBmrAndAddsToTodaysTotals() throws Exception {
        firstRun();
        openActivities();
        choose("Running");
        choose("Running, 5 mph");
        press("Save");
        assertEquals("Value for \"Duration\" must be great than 0", alert("Error"));
        press("OK");
        Form f = form("Activity");
        type("Duration", "180");
        type("Distance", "15");
        // Index 3 of the distance unit group is the unit the alert shows as mile.
        pick("Distance", 3);
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 7);
        at.set(Calendar.MINUTE, 30);
        dateField().setDate(at.getTime());
        ((ChoiceGroup) f.get(5)).setSelectedIndex(0, true);
        press("Save");
        // 8.0 METs x BMR / 1440 x 180 mins is the BMR itself
        float bmr = firstRunBmr();
        assertEquals("Running, 5 mph (12 min/mile)\n\nAdded to My Activities\n\nDuration: 180mins\n"
            + "Distance: 15mile\nCals Burned: " + bmr + "kcal\nTime: 07:30\nDate: "
            + String.format("%td/%<tm/%<tY", at), alert("Activity Saved"));
        press("OK");
        list("Activities");
        choose("Running, 5 mph");
        assertTrue(text(), text().contains("This activity is currently in My Activities."));
        type("Duration", "30");
        press("Save");
        press("OK");
        press("Back");
        press("Back");
        press("Back");
        openMenu(0, 0);
        form("Health Summary");
        String summary = text();
        // The two entries add up to 210 minutes and 7/6 of the BMR, rounded to three decimals.
        // With a BMR of 1648.75 that is 1923.5416…, shown as 1923.542 kcal.
        assertTrue(summary, summary.contains("Calories Burned:\n\nToday: " + Math.round(bmr * 7000 / 6) / 1000.0 + "kcal\n"));
        assertTrue(summary, summary.contains("Duration:\n\nToday: 210mins\n"));
    }
}
