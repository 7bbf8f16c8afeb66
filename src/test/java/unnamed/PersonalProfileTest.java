/*
 * Calls the profile's arithmetic directly, without the phone: the BMR for each gender, and the age
 * in whole years from a birth time given in seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** The energy arithmetic behind logging an activity and the kcal projection. */
public class PersonalProfileTest {
    @Test
    public void bmrFollowsMifflinStJeorForBothGenders() {
        // Gender 0: 10 × 70 + 6.25 × 175 − 5 × 36 + 5 = 1618.75; gender 1 gives 166 less, 1452.75.
        assertEquals(1618.75f, PersonalProfile.bmr((byte) 0, 70, 175, 36), 0);
        assertEquals(1452.75f, PersonalProfile.bmr((byte) 1, 70, 175, 36), 0);
    }

    @Test
    public void ageCountsAYearOnlyFromTheBirthday() {
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -30);
        assertEquals(30, PersonalProfile.ageYears((int) (birth.getTimeInMillis() / 1000)));
        birth.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(29, PersonalProfile.ageYears((int) (birth.getTimeInMillis() / 1000)));
        birth.add(Calendar.MONTH, -2);
        assertEquals(30, PersonalProfile.ageYears((int) (birth.getTimeInMillis() / 1000)));
    }
}
