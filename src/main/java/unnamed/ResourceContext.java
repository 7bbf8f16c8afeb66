/*
 * Holds display names for length, weight and dose units, and converts values between those units
 * and the base units metre and kilogramme. A unit is a byte index into unitNames and
 * unitLabels. The compound units 11 and 12 are first folded into inches or pounds and then
 * handled by convertValue like any single unit.
 */
package unnamed;

public final class ResourceContext {
  /**
   * The byte unit values used below are positions in these arrays, so both arrays must keep the
   * same order.
   */
  public final String[] unitNames = {"Centimetre", "Metre", "Kilometre",
      "Inch", "Feet", "Yard", "Mile", "Kilogramme", "Pound", "Stone", "",
      "Feet & Inches", "Stone & Pounds"};
  public final String[] unitLabels = {"cm", "m", "km", "in", "ft", "yrd",
      "mile", "kg", "lb", "st", "", "Ft & In", "St & lb"};
  public final String[] medicationUnits = {"mg", "\u00b5g", "ml", " pill(s)"};

  public final float toValue(double value, double secondaryValue,
      byte unit) {
    // For example, 5 ft 11 in becomes 12 * 5 + 11 = 71 inches, then 71 * 0.0254 = 1.8034 metres.
    if (unit == 11) {
      // feet & inches are combined to inches.
      value = 12 * value + secondaryValue;
      unit = 3;
    }
    else if (unit == 12) {
      // stone & pounds are combined to pounds.
      value = 14 * value + secondaryValue;
      unit = 8;
    }

    // now the value is converted to one unit.
    return convertValue(value, unit, false);
  }

  public final float[] splitValue(double value, byte unit) {
    float[] ret = new float[2];

    if (unit == 11) {
      // Converts back to inches and splits with truncation, so 1.8034 m gives about 71 inches, or
      // 5 and 11; any fraction of an inch is dropped.
      float inches = convertValue(value, (byte) 3, true);
      ret[0] = (int) (inches / 12);
      ret[1] = (int) (inches % 12);
    }
    else if (unit == 12) {
      float pounds = convertValue(value, (byte) 8, true);
      ret[0] = (int) (pounds / 14);
      ret[1] = (int) (pounds % 14);
    }
    else {
      // Single units use only ret[0]; ret[1] stays 0.
      ret[0] = convertValue(value, unit, true);
    }

    return ret;
  }

  /**
   * Multiplies to go into base units and divides when reverse is true; a unit without a case keeps
   * factor 1.
   */
  public static float convertValue(double value, byte unit, boolean reverse) {
    // metre and kilogramme are the base units.
    double factor = 1d;
    switch (unit) {
      case 0:
        // 1 cm
        factor = 0.01d;
        break;

      case 3:
        // 1 inch
        factor = 0.0254d;
        break;

      case 4:
        // 1 foot
        factor = 0.3048d;
        break;

      case 5:
        // 1 yard
        factor = 0.9144d;
        break;

      case 6:
        // 1 mile
        factor = 1609.344d;
        break;

      case 2:
        // 1 km
        factor = 1000d;
        break;

      case 8:
        // 1 pound in kilogrammes.
        factor = 0.45359237d;
        break;

      case 9:
        // 1 stone in kilogrammes.
        factor = 6.35029318d;
        break;
    }

    return (float) ((reverse) ? value / factor : value * factor);
  }
}
