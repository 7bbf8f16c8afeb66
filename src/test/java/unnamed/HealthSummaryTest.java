/*
 * Fills in two medications, switches the weight unit, and logs one 30-minute run. It then checks
 * the whole Health Summary text after masking clock times and collapsing blank lines.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Health Summary. */
public class HealthSummaryTest extends PhoneTest {
    @Test
    public void summaryShowsLatestMedicationWeightBmiAndActivityTotals() throws Exception {
        firstRun();
        MedicationTest.addMedication("Aspirin", "100", 0);
        // The summary shows only the latest medication, Insulin.
        MedicationTest.addMedication("Insulin", "5", 2);
        openMenu(1, 2);
        list("Personal");
        choose("Units Settings");
        list("Units Settings");
        choose("Weight");
        form("Choose Unit");
        // Unit 1 shows the 70 kg weight in pounds as 154.324lb.
        pick("Units", 1);
        press("Save");
        assertEquals("Display Unit Saved", alert("Saved"));
        press("OK");
        MedicationTest.home();
        openMenu(0, 2);
        list("Activity");
        choose("Activities");
        list("Activity");
        choose("Running");
        list("Activities");
        choose("Running, 5 mph");
        form("Activity");
        type("Duration", "30");
        press("Save");
        alert("Activity Saved");
        press("OK");
        MedicationTest.home();
        openMenu(0, 0);
        form("Health Summary");
        // Times are masked as HH:MM so the check does not depend on the clock. With a single day
        // logged, Avg equals Today.
        assertEquals("Medication\nTime: HH:MM\nMedication: Insulin\nDosage: 5ml\n"
            + "Body Data\nCurrent Weight: 154.324lb\nCurrent BMI: 22.857\n"
            + "Activities\nCalories Burned:\nToday: 269.792kcal\nAvg: 269.792kcal\n"
            + "Duration:\nToday: 30mins\nAvg: 30mins\n", text().replaceAll("\\d\\d:\\d\\d", "HH:MM").replaceAll("\n+", "\n"));
    }
}
