/*
 * Sets weight to unit 1, height to 3 and distance to 3 in Units Settings. It then checks that Body
 * Data and the weight and activity forms show values in pounds, in feet and inches, and in miles.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Personal > Units Settings, then lists and forms show the chosen display units. */
public class UnitsSettingsTest extends PhoneTest {
    @Test
    public void chosenDisplayUnitsAreUsedByListsAndForms() throws Exception {
        firstRun();
        openMenu(1, 2);
        choose("Units Settings");
        assertEquals("Weight|Height|Waist|Hips|Chest|Neck|Distance|", strings(list("Units Settings")));
        setUnit("Weight", 1);
        setUnit("Height", 3);
        setUnit("Distance", 3);
        press("Back");
        choose("Body Data");
        // 154.324 lb is 70 kg converted; measures left unset stay in cm.
        assertEquals("Weight: 154.324lb  target: 0lb|Height: 5' 8\"|Waist: 0cm|Hips: 0cm|Chest: 0cm|Neck: 0cm|",
            strings(list("Body Data")));
        choose("Weight");
        assertEquals("154.324", ((TextField) item("Weight (lb):", TextField.class)).getString());
        press("Back");
        press("Back");
        press("Back");
        openMenu(0, 2);
        choose("Activities");
        choose("Running");
        choose("Running, 5 mph");
        assertEquals("0", ((TextField) item("Distance (mile)", TextField.class)).getString());
    }

    /**
     * Picks a unit index for one measure and saves; the Choose Unit form stays open after the
     * alert, so Back returns to the list.
     */
    private static void setUnit(String measure, int unit) throws Exception {
        choose(measure);
        form("Choose Unit");
        pick("Units", unit);
        press("Save");
        assertEquals("Display Unit Saved", alert("Saved"));
        press("OK");
        form("Choose Unit");
        press("Back");
    }
}
