package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Personal > Body Data, the saved gender's measures, entered in chosen units, listed in kg and cm. */
public class BodyDataTest extends PhoneTest {
    private static final String REST = "|Waist: 0cm|Hips: 0cm|Bust: 0cm|Pregnancy Week: 0|Neck: 0cm|";

    @Test
    public void valuesEnteredInAChosenUnitAreListedInDisplayUnits() throws Exception {
        // The first-run form, female, in Stone & Pounds and Feet & Inches: 11 st, 5 ft 9 in
        form("Welcome");
        press("OK");
        form("Personal");
        dateField().setDate(new GregorianCalendar(1990, 0, 1).getTime());
        pick("Gender", 1);
        pick("Weight", 2);
        pick("Height", 3);
        fill("11", "0", "5", "9");
        press("Save");
        assertEquals("Information Saved", alert("Saved"));
        press("OK");
        screen("Medication");
        openMenu(1, 2);
        choose("Body Data");
        assertEquals("Weight: 69.853kg  target: 0kg|Height: 175.26cm" + REST, strings(list("Body Data")));
        choose("Weight");
        pick("Weight Units", 1);
        fill("154", "147");
        save();
        choose("Height");
        pick("Height Units", 3);
        fill("6", "0");
        save();
        assertEquals("Weight: 69.853kg  target: 66.678kg|Height: 182.88cm" + REST, strings(list("Body Data")));
        // with no personal record the gender is asked for first
        press("Back");
        RecordStore.deleteRecordStore("personal");
        choose("Body Data");
        form("Gender not saved");
        pick("Gender", 0);
        press("Continue");
        assertEquals("Weight: 69.853kg  target: 66.678kg|Height: 182.88cm|Waist: 0cm|Hips: 0cm|Chest: 0cm|Neck: 0cm|",
            strings(list("Body Data")));
    }

    /** Fills the current form's text fields in order. */
    static void fill(String... values) {
        Form f = (Form) display.getCurrent();
        for (int i = 0, v = 0; i < f.size(); i++) {
            if (f.get(i) instanceof TextField) {
                ((TextField) f.get(i)).setString(values[v++]);
            }
        }
    }

    private static void save() throws Exception {
        press("Save");
        assertEquals("Information Saved", alert("Body Data Saved"));
        press("OK");
        list("Body Data");
    }
}
