/*
 * Checks ResourceContext's unit codes by converting a whole part and a fractional part to metres
 * or kilogrammes with toValue, and back with splitValue, which returns both parts as a float pair.
 * Codes 11 and 12 use both parts; the other codes leave the second part 0.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Unit conversions to and from metres and kilogrammes (body data, units settings, activity distance). */
public class ResourceContextTest {
    private final ResourceContext units = new ResourceContext();

    @Test
    public void singleUnitsConvertToBaseUnitsAndBack() {
        // Worked factors from these pairs: code 0 divides by 100 (175 → 1.75), 3 multiplies by
        // 0.0254, 5 by 0.9144, 6 by 1609.344 and 4 by 0.3048.
        assertEquals(1.75f, units.toValue(175, 0, (byte) 0), 1e-6);
        assertEquals(0.254f, units.toValue(10, 0, (byte) 3), 1e-6);
        assertEquals(91.44f, units.toValue(100, 0, (byte) 5), 1e-4);
        assertEquals(3218.688f, units.toValue(2, 0, (byte) 6), 1e-3);
        assertEquals(45.359237f, units.toValue(100, 0, (byte) 8), 1e-4);
        assertEquals(3.048f, units.toValue(10, 0, (byte) 4), 1e-6);
        assertEquals(63.502934f, units.toValue(10, 0, (byte) 9), 1e-4);
        assertArrayEquals(new float[] {10, 0}, units.splitValue(63.502934, (byte) 9), 1e-4f);
        assertArrayEquals(new float[] {175, 0}, units.splitValue(1.75, (byte) 0), 1e-4f);
        assertArrayEquals(new float[] {5, 0}, units.splitValue(8046.72, (byte) 6), 1e-4f);
        assertArrayEquals(new float[] {100, 0}, units.splitValue(45.359237, (byte) 8), 1e-4f);
    }

    @Test
    public void feetInchesAndStonePoundsJoinAndSplit() {
        // 5 ft 11 in is 71 × 0.0254 = 1.8034 m; splitting must return the exact whole parts, so
        // the tolerance is 0.
        assertEquals(1.8034f, units.toValue(5, 11, (byte) 11), 1e-6);
        assertArrayEquals(new float[] {5, 11}, units.splitValue(1.8034f, (byte) 11), 0);
        assertArrayEquals(new float[] {6, 0}, units.splitValue(units.toValue(6, 0, (byte) 11), (byte) 11), 0);
        assertEquals(69.853226f, units.toValue(11, 0, (byte) 12), 1e-4);
        // 70 kg is 154.32 lb: 11 st 0 lb, the fraction dropped
        assertArrayEquals(new float[] {11, 0}, units.splitValue(70, (byte) 12), 0);
        assertArrayEquals(new float[] {10, 13}, units.splitValue(units.toValue(10, 13, (byte) 12), (byte) 12), 0);
    }
}
