/*
 * Saves two medications, then checks the diary under Analysis: one day line with its item count,
 * the day's entries, an edit that keeps the entry's time, and a delete that asks first and lowers
 * the count. openDay leaves the day's list current with one entry selected, and entries reads that
 * list in the form the assertions compare.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Analysis > Medication Diary: days, entries, Edit and Delete. */
public class MedicationDiaryTest extends PhoneTest {
    /** Opens the diary, checks the day's item count, opens the day and selects entry index. */
    private static String openDay(int count, int index) throws Exception {
        openMenu(1, 0);
        list("Analysis");
        choose("Medication Diary");
        // The diary lists each day as its date plus an item count, so two saves on one day give a
        // single line ending in "(2 items)".
        assertEquals(TotalsLimitsTest.day("dd/MM/yyyy", 0) + " (" + count + " items)|", strings(list("Medication Diary")));
        choose(TotalsLimitsTest.day("dd/MM/yyyy", 0));
        list("Medication Diary").setSelectedIndex(index, true);
        return entries();
    }

    /** The current day's entries without their times. */
    private static String entries() {
        // Drops each "hh:mm " prefix, so "07:30 Aspirin 100mg" reads "Aspirin 100mg".
        return strings((List) display.getCurrent()).replaceAll("\\d\\d:\\d\\d ", "");
    }

    @Test
    public void diaryListsDaysAndEntriesEditsAndDeletes() throws Exception {
        firstRun();
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 7);
        at.set(Calendar.MINUTE, 30);
        // Unit 0 shows as mg and unit 2 as ml in the diary lines.
        MedicationTest.addMedication("Aspirin", "100", 0, at);
        MedicationTest.addMedication("Insulin", "5", 2);
        assertEquals("Aspirin 100mg|Insulin 5ml|", openDay(2, 0));
        press("Edit");
        form("Edit Medication");
        assertTrue(text(), text().contains("MedicationAspirin\nDosage100\n"));
        type("Dosage", "200");
        press("Save");
        assertEquals("Medication edited.", alert("Medication Edited"));
        press("OK");
        // Index 1 is the Insulin entry, so the Delete below removes Insulin and leaves Aspirin.
        assertEquals("Aspirin 200mg|Insulin 5ml|", openDay(2, 1));
        // the edit keeps the entry's time
        assertTrue(strings(list("Medication Diary")).startsWith("07:30 Aspirin 200mg|"));
        press("Delete");
        assertEquals("Are you sure you want to delete this item?", alert("Warning"));
        press("Cancel");
        assertEquals("Aspirin 200mg|Insulin 5ml|", entries());
        press("Delete");
        alert("Warning");
        press("OK");
        assertEquals("Aspirin 200mg|", entries());
        press("Back");
        assertEquals(TotalsLimitsTest.day("dd/MM/yyyy", 0) + " (1 items)|", strings(list("Medication Diary")));
    }
}
