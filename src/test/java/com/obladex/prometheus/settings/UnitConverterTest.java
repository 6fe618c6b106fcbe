/*
 * Checks the static conversions in UnitConverter for mass, length, distance and time against
 * sample values, with several pairs tested in both directions, each within the tolerance given as
 * the last argument.
 */
package com.obladex.prometheus.settings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitConverterTest {

    @Test
    public void convertsBetweenMetricAndUsUnitsBothWays() {
        assertEquals(154.324, UnitConverter.convertKgToPound(70), 1e-3);
        assertEquals(70, UnitConverter.convertPoundToKg(154.324), 1e-3);
        assertEquals(68.898, UnitConverter.convertMeterToInch(1.75), 1e-3);
        assertEquals(1.75, UnitConverter.convertInchToMeter(68.898), 1e-4);
        assertEquals(1, UnitConverter.convertFeetToMile(5280), 1e-5);
        assertEquals(6.2137, UnitConverter.convertKmToMile(10), 1e-4);
        assertEquals(16.0934, UnitConverter.convertMileToKm(10), 1e-4);
        assertEquals(300, UnitConverter.convertMinuteToSecond(5));
        // The 1.5 results use a zero tolerance because 90/60 and 5400/3600 are exactly
        // representable as doubles.
        assertEquals(1.5, UnitConverter.convertSecondToMinute(90), 0);
        assertEquals(1.5, UnitConverter.convertMinuteToHour(90), 0);
        assertEquals(1.5, UnitConverter.convertSecondToHour(5400L), 0);
    }
}
