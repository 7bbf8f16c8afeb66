/*
 * Holds the user's personal and body data as ActivityRecordStore loads it, the unit choices the
 * body data forms offer, and the energy arithmetic built on them. A body_data row holds
 * measureNames.length + 1 floats in base units (metres, kilogrammes): slot 0 the weight target
 * and slot i + 1 measure i. Units are the byte codes of ResourceContext.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class PersonalProfile {
    /**
     * The body measures, indexed by measure number; AppController fixes 0 as Weight, 1 as Height
     * and 6 as the female-only measure without a unit.
     */
    public static final String[] measureNames = {"Weight", "Height", "Waist", "Hips", "Chest",
        "Bust", "Pregnancy Week", "Neck"};
    /**
     * Which gender each measure is shown for: 2 for both, otherwise the gender code.
     */
    public static final byte[] genderScope = {2, 2, 2, 2, 0, 1, 1, 2};
    /**
     * Gender 0 is male and 1 female.
     */
    public static final String[] genderNames = {"Male", "Female"};

    /**
     * Display unit of each measure until one is saved: kg, then cm for the lengths, and the empty
     * unit 10 for measure 6.
     */
    public byte[] defaultUnits = {7, 0, 0, 0, 0, 0, 10, 0};
    public byte[] weightUnits = {7, 8, 12};
    public byte[] heightUnits = {0, 1, 3, 11};
    public byte[] otherUnits = {0, 3};

    /**
     * List position to measure number, filled by AppController as it builds a body data list.
     */
    public byte[] displayIndex;
    public byte measureType;
    public byte unitKind;

    public String name = "";
    /**
     * Date of birth in seconds since 1970.
     */
    public int birthStamp;
    public byte gender;

    /**
     * The newest body_data row.
     */
    public float[] values;
    /**
     * One column of body_data, newest first, with each record's day.
     */
    public int[] sampleTimes;
    public float[] sampleValues;
    /**
     * Whole body_data rows, newest first, with each record's day.
     */
    public int[] rowKeys;
    public float[][] rowValues;

    public ActivityRecordStore owner;

    /**
     * units is accepted but not kept.
     */
    public PersonalProfile(ResourceContext units) {
    }

    public final byte measureAt(byte position) {
        measureType = displayIndex[position];
        return measureType;
    }

    public final void clear() {
        name = "";
        birthStamp = 0;
        gender = 0;
    }

    public final void reset() {
        sampleTimes = null;
        sampleValues = null;
        rowKeys = null;
        rowValues = null;
    }

    /**
     * The user's resting energy in kcal per day (1440 minutes), from the stored personal record
     * and the newest body row.
     */
    public final float restingKcalPerDay() {
        owner.loadPersonal();
        owner.saveBodyData(0, 0, (byte) 0, true);
        return bmr(gender, values[1], values[2] * 100, ageYears(birthStamp));
    }

    /**
     * Basal metabolic rate in kcal per day by the Mifflin-St Jeor equation; for example a man of
     * 70 kg, 175 cm and 36 years gives 700 + 1093.75 - 180 + 5 = 1618.75.
     */
    public static float bmr(byte gender, float weightKg, float heightCm, int ageYears) {
        float rate = 10 * weightKg + 6.25f * heightCm - 5 * ageYears;
        return (gender == 0) ? rate + 5 : rate - 161;
    }

    /**
     * Whole years from the birth date (seconds since 1970) to today.
     */
    public static int ageYears(int birthStamp) {
        Calendar birth = Calendar.getInstance();
        birth.setTime(new Date(birthStamp * 1000L));
        Calendar today = Calendar.getInstance();

        int years = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // not yet had this year's birthday
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            years--;
        }
        return years;
    }
}
