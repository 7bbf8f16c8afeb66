/*
 * End-to-end check of the Activity Diary, driven through the phone UI helpers inherited from
 * PhoneTest. It starts empty, then logs three Running entries: two today and one yesterday. It
 * checks the day list, the entry list and the detail text. It then edits one entry's duration,
 * deletes another, and finally confirms that the Health Summary totals reflect both changes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** Analysis > Activity Diary: days, entries, detail, Edit, Delete; the totals follow. */
public class ActivityDiaryTest extends PhoneTest {
    private static final String RUN = " Running, 5 mph (12 min/mile): ";

    @Test
    public void diaryListsDaysAndEntriesAndEditAndDeleteUpdateTheTotals() throws Exception {
        firstRun();
        openMenu(1, 0);
        choose("Activity Diary");
        assertEquals("No Activities have been saved.\n", text());
        press("Back");
        press("Back");
        openActivities();
        choose("Running");
        Calendar today = Calendar.getInstance();
        // log changes the hour and minute of the Calendar it is given, but never the date, so
        // today still formats to the same day string later.
        log(today, 7, "180", "15");
        log(today, 8, "90", "0");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        log(yesterday, 9, "60", "0");
        press("Back");
        press("Back");
        press("Back");
        openMenu(1, 0);
        choose("Activity Diary");
        // %td/%<tm/%<tY reuses the same argument for each field, giving dd/mm/yyyy.
        String day = String.format("%td/%<tm/%<tY", today);
        assertEquals(day + " (2 items)|" + String.format("%td/%<tm/%<tY", yesterday) + " (1 items)|",
            strings(list("Activity Diary")));
        choose(day);
        // 8.0 METs x BMR / 1440 x 180 mins is the BMR itself; 15 miles shown in metres
        float bmr = firstRunBmr();
        // 15 × 1609.344 = 24140.16 m. The 90-minute entry burns half of the 180-minute one's kcal.
        assertEquals("07:30" + RUN + bmr + "kcal 180mins 24140.16m |08:30" + RUN + bmr / 2 + "kcal 90mins 0m |",
            strings(list("Activity Diary")));
        choose("07:30");
        assertEquals("Running, 5 mph (12 min/mile)\n\n\nCals Burned; " + bmr + "kcal\n\nDuration: 180min\n\n"
            + "Distance: 24140.16m\n\nTime: 07:30\n\n", text());
        press("Back");
        highlight("07:30");
        press("Edit");
        type("Duration", "90");
        press("Save");
        // Halving the duration halves the kcal, but the distance stays 24140.16m.
        assertTrue(alert("Activity Edited").contains("Duration: 90mins\nDistance: 24140.16m\nCals Burned: " + bmr / 2 + "kcal\nTime: 07:30"));
        press("OK");
        assertEquals("07:30" + RUN + bmr / 2 + "kcal 90mins 24140.16m |08:30" + RUN + bmr / 2 + "kcal 90mins 0m |",
            strings(list("Activity Diary")));
        highlight("08:30");
        press("Delete");
        assertEquals("Are you sure you want to delete this item?", alert("Warning"));
        press("OK");
        // Only the 07:30 entry survives the delete, still showing its edited values.
        assertEquals("07:30" + RUN + bmr / 2 + "kcal 90mins 24140.16m |", strings(list("Activity Diary")));
        press("Back");
        // Going back to the day list shows today's count falling from 2 to 1.
        assertTrue(strings(list("Activity Diary")).startsWith(day + " (1 items)|"));
        press("Back");
        press("Back");
        openMenu(0, 0);
        form("Health Summary");
        String summary = text();
        // Today's totals now hold just the edited entry: half the BMR and 90 minutes.
        assertTrue(summary, summary.contains("Calories Burned:\n\nToday: " + bmr / 2 + "kcal\n"));
        assertTrue(summary, summary.contains("Duration:\n\nToday: 90mins\n"));
    }

    /** Logs the chosen group's Running, 5 mph at hour:30 of the day, distance in miles. */
    private static void log(Calendar day, int hour, String mins, String miles) throws Exception {
        choose("Running, 5 mph");
        type("Duration", mins);
        type("Distance", miles);
        // Option 3 of the Distance choice is the unit used for miles in these entries.
        pick("Distance", 3);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, 30);
        dateField().setDate(day.getTime());
        press("Save");
        press("OK");
    }
}
