/*
 * Tests the Medication form and holds the helpers other tests use to save a medication and to
 * return to the main menu. The methods run in name order on one MIDlet. a_ does the first run and
 * ends on the main menu, which b_ relies on. b_'s one-item count shows that a_'s refused saves
 * stored nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Medication form, saved or refused. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MedicationTest extends PhoneTest {
    /** From the main menu: fills the Medication form and saves it; back on the main menu. */
    static void addMedication(String name, String dosage, int unit) throws Exception {
        // A null time leaves the form's date field as it opened.
        addMedication(name, dosage, unit, null);
    }

    /** As above, taken at the given time when it is not null. */
    static void addMedication(String name, String dosage, int unit, Calendar at) throws Exception {
        openMenu(0, 1);
        form("Medication");
        type("Medication", name);
        type("Dosage", dosage);
        pick("Unit", unit);
        if (at != null) {
            dateField().setDate(at.getTime());
        }
        press("Save");
        assertEquals("Medication saved.", alert("Medication Saved"));
        press("OK");
        assertTrue(display.getCurrent() instanceof MainMenu);
    }

    /** Presses Back until the main menu is current. */
    static void home() throws Exception {
        // If a screen on the way has no Back command, press fails the test.
        while (!(display.getCurrent() instanceof MainMenu)) {
            press("Back");
        }
    }

    @Test
    public void a_emptyNameOrZeroDosageIsRefusedAndNothingSaved() throws Exception {
        firstRun();
        openMenu(0, 1);
        form("Medication");
        // A dosage without a name is refused first; a name with a zero dosage is refused next.
        type("Dosage", "5");
        press("Save");
        assertEquals("Please enter a medication.", alert("Error"));
        press("OK");
        form("Medication");
        type("Medication", "Aspirin");
        type("Dosage", "0");
        press("Save");
        assertEquals("Please enter a dosage.", alert("Error"));
        press("OK");
        form("Medication");
        home();
        openMenu(1, 0);
        list("Analysis");
        choose("Medication Diary");
        form("Medication Diary");
        // With nothing saved, the diary opens a form with this message instead of a day list.
        assertEquals("No Medications have been saved.\n", text());
        home();
    }

    @Test
    public void b_medicationIsSaved() throws Exception {
        addMedication("Aspirin", "100", 0);
        openMenu(1, 0);
        list("Analysis");
        choose("Medication Diary");
        assertEquals(TotalsLimitsTest.day("dd/MM/yyyy", 0) + " (1 items)|", strings(list("Medication Diary")));
    }
}
