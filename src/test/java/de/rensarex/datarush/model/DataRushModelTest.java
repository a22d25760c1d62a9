/*
 * Checks DataRushModel's derived values without Android: validity from percent and error, percent
 * worked out from the used and total strings, the elapsed share of the period, and the combined
 * used/total text.
 */
package de.rensarex.datarush.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

/** The rules the screens and widgets read from the model the providers fill. */
public class DataRushModelTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private static DataRushModel model(String used, String total) {
        DataRushModel m = new DataRushModel();
        m.setUsed(used);
        m.setTotalVolume(total);
        return m;
    }

    @Test
    public void validOnlyWithANonNegativePercentAndNoError() {
        DataRushModel m = new DataRushModel();
        assertFalse("no percent and nothing to compute it from", m.isValid());
        assertFalse(m.hasData());

        // -1 counts as no percent; 0 is the lowest valid value.
        m.setPercent(-1);
        assertFalse(m.isValid());

        m.setPercent(0);
        assertTrue(m.isValid());
        assertTrue(m.hasData());

        m.setError("Der Dienst ist derzeit nicht erreichbar.");
        assertFalse(m.isValid());
    }

    /**
     * Units are 1024-based: 512 MB of 1 GB is 50 and 256 KB of 1 MB is 25. A used text holding
     * both amounts with a null total gives -1, and a percent set directly wins over the computed
     * 75.
     */
    @Test
    public void percentIsComputedFromUsedAndTotalUnlessThePageGaveIt() {
        assertEquals(75, (int) model("1,5 GB", "2 GB").getPercent());
        assertEquals(50, (int) model("512 MB", "1 GB").getPercent());
        assertEquals(25, (int) model("256 KB", "1 MB").getPercent());
        assertEquals(-1, (int) model("3,5 GB von 5 GB", null).getPercent());

        DataRushModel given = model("1,5 GB", "2 GB");
        given.setPercent(80);
        assertEquals(80, (int) given.getPercent());
    }

    /**
     * Started three days ago and ending in one, so 3 of 4 days are gone: 75.
     */
    @Test
    public void timePercentIsTheShareOfThePeriodGone() {
        DataRushModel m = new DataRushModel();
        assertNull(m.getPercentTime());

        long now = System.currentTimeMillis();
        m.setStartDate(new Date(now - 3 * DAY));
        m.setEndDate(new Date(now + DAY));
        assertEquals(75, (int) m.getPercentTime());
    }

    @Test
    public void totalInfoJoinsUsedAndTotalWhenBothAreKnown() {
        assertEquals("3,5 GB / 5 GB", model("3,5 GB", "5 GB").getTotalInfo());
        assertEquals("3,5 GB von 5 GB", model("3,5 GB von 5 GB", null).getTotalInfo());
    }
}
