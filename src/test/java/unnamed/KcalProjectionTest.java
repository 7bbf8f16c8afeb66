/*
 * Checks the kcal projection under Personal. Pressing OK on the empty form is refused. A birth
 * date, weight and height then give the BMR times a factor chosen by the activity level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** Personal > Kcal Projection, BMR times the activity level's factor. */
public class KcalProjectionTest extends PhoneTest {
    @Test
    public void projectsKcalByActivityLevelAndRefusesMissingValues() throws Exception {
        firstRun();
        openMenu(1, 2);
        choose("Kcal Projection");
        form("Kcal Projection");
        press("OK");
        assertEquals("Please enter all values", alert("Error"));
        press("OK");
        form("Kcal Projection");
        // 30 years old yesterday: 10 x 70 + 6.25 x 175 - 5 x 30 + 5 = 1648.75 kcal
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        born.add(Calendar.DATE, -1);
        dateField().setDate(born.getTime());
        type("Weight", "70");
        type("Height", "175");
        press("OK");
        // 1978.5 is 1648.75 × 1.2, the factor of the level selected when the form opens.
        assertEquals("Your estimated kcal expenditure is 1978.5kcal", alert("Kcal Projection"));
        press("OK");
        form("Kcal Projection");
        pick("Activity Level", 4);
        press("OK");
        // With level index 4, 3132.625 is 1648.75 × 1.9.
        assertEquals("Your estimated kcal expenditure is 3132.625kcal", alert("Kcal Projection"));
    }
}
