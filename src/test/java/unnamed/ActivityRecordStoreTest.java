/*
 * Exercises ActivityRecordStore directly against the emulator's in-memory RMS, with results read
 * back through the ActivityTable it fills. The tests cover day records cut at local midnight and
 * trimmed to seven days, and edits that touch only the first matching entry. They also cover
 * running totals, weighted daily averages, per-key limits, user-defined activity ids and the
 * enabled setting.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The record-store rules the activity jobs rest on, on the emulator's in-memory RMS. */
public class ActivityRecordStoreTest extends PhoneTest {
    private ActivityTable data;
    private ActivityRecordStore rms;

    @Before
    public void freshStores() {
        // Stores persist in the in-memory RMS between tests, so each test wipes them and builds a
        // new table and store.
        ActivityRecordStore.deleteAllStores();
        data = new ActivityTable(new ResourceContext());
        rms = new ActivityRecordStore(data, null, new PersonalProfile(null), new ResourceContext());
    }

    /** Seconds of 5 March 2024 plus days, at hour:00 local time. */
    private static int at(int days, int hour) {
        // Local time in the default zone. For example, at(-1, 0) is midnight on 4 March, in
        // seconds, which fits an int.
        return (int) (new GregorianCalendar(2024, Calendar.MARCH, 5 + days, hour, 0).getTimeInMillis() / 1000);
    }

    private void add(float kcal, int time) {
        // Every added entry has duration 30, distance 1000 and the same remaining fields, so only
        // kcal and time tell entries apart.
        rms.addActivity(kcal, 30, 1000, 600, (short) 1202, (short) 11, time);
    }

    private void loadDay() {
        // Loads the day list, then fills data with the entries of day index 0, the newest. The
        // later checks on data.energies rely on this.
        assertTrue(rms.loadActivities((byte) 1, 0));
        assertFalse(rms.loadActivityDetails((byte) 0, (byte) 1, null));
    }

    @Test
    public void dayRecordsAreKeyedByLocalMidnightAndTrimmedToSeven() {
        // a zone off UTC, so a day cut at UTC midnight would show
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        // 15:29:59 on 5 March maps back to that day's local midnight.
        assertEquals(at(0, 0), ActivityRecordStore.dayStamp(at(0, 15) + 1799));
        // Seven days at noon (-7 to -1) plus two entries today make eight days. The oldest day,
        // -7, is dropped.
        for (int d = -7; d < 0; d++) {
            add(100, at(d, 12));
        }
        add(200, at(0, 8));
        add(300, at(0, 20));
        assertTrue(rms.loadActivities((byte) 1, 0));
        assertArrayEquals(new int[] {at(0, 0), at(-1, 0), at(-2, 0), at(-3, 0), at(-4, 0), at(-5, 0), at(-6, 0)},
            data.dayStamps);
        assertEquals(2, data.entryCounts[0]);
        // Index 6 is day -6, now the oldest kept day, with its single entry.
        assertEquals(1, data.entryCounts[6]);
        // With at(-2, 0) as the second argument, only the two newest day stamps are loaded.
        assertTrue(rms.loadActivities((byte) 1, at(-2, 0)));
        assertEquals(2, data.dayStamps.length);
    }

    @Test
    public void updateAndRemoveChangeOnlyTheFirstMatchingEntry() {
        add(100, at(0, 9));
        add(100, at(0, 10));
        add(100, at(0, 11));
        loadDay();
        // New values come first, then the old ones to match. All three entries match, but only the
        // first becomes 150/45/2000.
        rms.updateActivity(150, 45, 2000, 600, (short) 1202, (short) 11, 100, 30, 1000, 600);
        loadDay();
        assertArrayEquals(new float[] {150, 100, 100}, data.energies, 0);
        assertArrayEquals(new float[] {2000, 1000, 1000}, data.distances, 0);
        // Removes one of the two remaining 100 kcal entries, leaving the edited entry first.
        assertTrue(rms.removeActivity(100, 30, 1000, 600, (short) 1202, (short) 11));
        loadDay();
        assertArrayEquals(new float[] {150, 100}, data.energies, 0);
        assertArrayEquals(new float[] {45, 30}, data.durations, 0);
        // no entry matches: the record keeps both entries
        assertFalse(rms.removeActivity(100, 30, 1000, 601, (short) 1202, (short) 11));
        loadDay();
        assertArrayEquals(new float[] {150, 100}, data.energies, 0);
        rms.saveMedication("Aspirin", 100, (byte) 0, 600, 0);
        rms.saveMedication("Insulin", 5, (byte) 2, 700, 0);
        assertTrue(rms.loadActivities((byte) 0, 0));
        assertFalse(rms.loadActivityDetails((byte) 0, (byte) 0, null));
        // Time 601 matches no saved medication, so the call fails and both names remain.
        assertFalse(rms.removeMedication("Aspirin", 100, (byte) 0, 601));
        assertFalse(rms.loadActivityDetails((byte) 0, (byte) 0, null));
        assertEquals("[Aspirin, Insulin]", Arrays.toString(data.medicationNames));
    }

    @Test
    public void totalsAddAdjustSubtractAndDropTheDay() {
        add(100, at(0, 9));
        add(50, at(0, 10));
        // Each call returns the day's running totals {kcal, duration, distance}: 100 + 50 = 150,
        // 30 + 10 = 40, 5000 + 1000 = 6000.
        assertArrayEquals(new float[] {100, 30, 5000}, rms.addToTotals(100, 30, 5000, at(0, 9)), 0);
        assertArrayEquals(new float[] {150, 40, 6000}, rms.addToTotals(50, 10, 1000, at(0, 10)), 0);
        loadDay();
        // New values come before old ones: 150 − 50 + 60 = 160, 40 − 10 + 15 = 45, 6000 − 1000 +
        // 1000 = 6000.
        assertArrayEquals(new float[] {160, 45, 6000}, rms.adjustTotals(60, 15, 1000, 50, 10, 1000), 0);
        assertArrayEquals(new float[] {100, 30, 5000}, rms.subtractFromTotals(60, 15, 1000, 1), 0);
        assertTrue(rms.loadValueSeries((byte) 3, false, 0));
        assertArrayEquals(new float[] {100, 30, 5000}, data.matrix[0], 0);
        // With 0 as the last argument the call returns an empty array, and the day's series is no
        // longer loadable.
        assertEquals(0, rms.subtractFromTotals(100, 30, 5000, 0).length);
        assertFalse(rms.loadValueSeries((byte) 3, false, 0));
    }

    @Test
    public void averagesGrowTheirWeightOnlyOnANewDay() throws Exception {
        // With no stored record, the averages are just the new values.
        assertArrayEquals(new float[] {16, 4, 2}, rms.computeAverages(null, new float[] {16, 4, 2}, false, (byte) 3), 0);
        ActivityRecordStore.deleteAllStores();
        // yesterday's record: weight 2, average 10 for each counter
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(rms.currentDay() - 86400);
        o.writeInt(2);
        for (int i = 0; i < 3; i++) {
            o.writeFloat(10);
        }
        byte[] r = b.toByteArray();
        RecordStore s = RecordStore.openRecordStore("activity_avg", true);
        s.addRecord(r, 0, r.length);
        s.closeRecordStore();
        float[] sixteen = {16, 16, 16};
        // A new day raises the weight to 3: (2 × 10 + 16) / 3 = 12.
        assertArrayEquals(new float[] {12, 12, 12}, rms.computeAverages(null, sixteen, false, (byte) 3), 0);
        // the same day's change from 16 to 19 keeps weight 3: (36 - 16 + 19) / 3
        assertArrayEquals(new float[] {13, 13, 13}, rms.computeAverages(sixteen, new float[] {19, 19, 19}, false, (byte) 3), 0);
        // With no old or new values and the flag set, the stored averages come back unchanged.
        assertArrayEquals(new float[] {13, 13, 13}, rms.computeAverages(null, null, true, (byte) 3), 0);
        // a deleted day takes one day off the weight: (3 * 13 - 19) / 2
        assertArrayEquals(new float[] {10, 10, 10}, rms.computeAverages(new float[] {19, 19, 19}, new float[0], false, (byte) 3), 0);
    }

    @Test
    public void limitsAreStoredPerKeyInTheTotalsAndTrackedLayouts() {
        // Arguments appear to run key, type id, a third value, max, target, enabled, delete flag,
        // layout. getLimit returns the target.
        rms.saveLimits(0, (short) 0, 100, 900, 500, true, false, (byte) 3);
        rms.saveLimits(2, (short) 0, 1, 8000, 5000, false, false, (byte) 3);
        rms.saveLimits(2, (short) 0, 2, 9000, 6000, true, false, (byte) 3);
        rms.saveLimits(1202, (short) 11, 1, 4, 2, true, false, (byte) 1);
        // The second save for key 2 replaced the first, so its target is 6000 and layout 3 holds
        // two keys.
        assertEquals(6000, rms.getLimit((short) 2, (byte) 3), 0);
        assertEquals(0, rms.getLimit((short) 1, (byte) 3), 0);
        assertTrue(rms.loadLimits((byte) 3));
        assertEquals(2, data.limitKeys.length);
        assertTrue(rms.loadLimits((byte) 1));
        assertEquals(1202, data.limitKeys[0]);
        assertEquals(11, data.limitTypeIds[0]);
        assertTrue(rms.loadLimit(1202, (byte) 1));
        assertEquals(4, data.limitMaxes[0], 0);
        assertEquals(2, data.limitTargets[0], 0);
        assertTrue(data.limitsEnabled[0]);
        // The true delete flag removes the key. Key 0's limit in layout 3 stays at 500.
        rms.saveLimits(1202, (short) 0, 0, 0, 0, false, true, (byte) 1);
        rms.saveLimits(2, (short) 0, 0, 0, 0, false, true, (byte) 3);
        assertFalse(rms.loadLimit(1202, (byte) 1));
        assertEquals(0, rms.getLimit((short) 2, (byte) 3), 0);
        assertEquals(500, rms.getLimit((short) 0, (byte) 3), 0);
    }

    @Test
    public void userActivitiesTakeIdsFromMinusTwoDownward() {
        // New names get ids from -2 downward.
        assertEquals(-2, rms.saveUserActivity("Yoga", 0, (byte) 1, false, false, false));
        assertEquals(-3, rms.saveUserActivity("Pilates", 0, (byte) 1, false, false, false));
        // "YOGA" matches "Yoga" regardless of case, so it keeps id -2 and takes the new spelling,
        // as matchNames shows later.
        assertEquals(-2, rms.saveUserActivity("YOGA", 0, (byte) 1, false, false, false));
        // Passing an existing id with the flag set renames that activity in place.
        assertEquals(-3, rms.saveUserActivity("Hot Pilates", -3, (byte) 1, true, false, false));
        assertTrue(rms.hasSavedActivity((short) -3, (byte) 1));
        rms.saveUserActivity("", 0, (byte) 1, false, false, true);
        assertEquals("[Hot Pilates, YOGA]", Arrays.toString(data.matchNames));
        assertArrayEquals(new short[] {-3, -2}, data.matchIds);
        rms.removeSavedActivity((short) -2, (byte) 1);
        assertFalse(rms.hasSavedActivity((short) -2, (byte) 1));
        // The freed id -2 is not reused; the next new id is -4.
        assertEquals(-4, rms.saveUserActivity("Tai Chi", 0, (byte) 1, false, false, false));
    }

    @Test
    public void settingsReadEnabledUntilReset() {
        // A fresh store reads as enabled until resetSettings.
        assertTrue(rms.isEnabled());
        rms.resetSettings();
        assertFalse(rms.isEnabled());
    }
}
