/*
 * Opens Personal Information after the first run and checks that it shows the first-run profile.
 * It then changes the name, birth date and gender, saves, and opens the form again to see the new
 * values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Personal > Personal Information keeps name, date of birth and gender. */
public class PersonalInfoTest extends PhoneTest {
    @Test
    public void nameBirthDateAndGenderAreSavedAndShownAgain() throws Exception {
        firstRun();
        openMenu(1, 2);
        choose("Personal Information");
        // Calendar months count from 0, so firstRun's 1 January 1990 reads 1990-0-1, and the empty
        // name leaves nothing before the first bar.
        assertEquals("|1990-0-1|Male", shown());
        type("Name", "Ann Lee");
        // Month 2 is March, so this is 2 March 1985, shown as 1985-2-2.
        dateField().setDate(new GregorianCalendar(1985, 2, 2).getTime());
        pick("Gender", 1);
        press("Save");
        assertEquals("Information Saved", alert("Saved"));
        press("OK");
        list("Personal");
        choose("Personal Information");
        assertEquals("Ann Lee|1985-2-2|Female", shown());
    }

    /** The Personal Information form's name, date of birth and selected gender. */
    private static String shown() {
        GregorianCalendar born = new GregorianCalendar();
        born.setTime(dateField().getDate());
        ChoiceGroup gender = (ChoiceGroup) item("Gender", ChoiceGroup.class);
        return ((TextField) item("Name", TextField.class)).getString() + "|" + born.get(Calendar.YEAR) + "-"
            + born.get(Calendar.MONTH) + "-" + born.get(Calendar.DATE) + "|" + gender.getString(gender.getSelectedIndex());
    }
}
