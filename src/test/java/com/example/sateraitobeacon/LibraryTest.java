/*
 * Calls the PriraVio helpers directly and checks mail address validation, the array helpers, the
 * UTC time card timestamp and URL handling. The one SateraitoBeaconManager field serves the array,
 * time and URL tests. The timestamp test changes the JVM default time zone and restores it in
 * finally, so later tests run in the device zone again.
 */
package com.example.sateraitobeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import PriraVio.BeaconUtils;
import PriraVio.ParameterConstants;
import PriraVio.SateraitoBeaconManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

/** Job 14: the library calls in PriraVio. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final SateraitoBeaconManager manager = new SateraitoBeaconManager();

    @Test
    public void isValidEmailAcceptsMailAddressesOnly() {
        ParameterConstants parameterConstants = new ParameterConstants();
        assertTrue(parameterConstants.isValidEmail("taro.yamada+beacon@mail.example.co.jp"));
        assertFalse(parameterConstants.isValidEmail("taro@example"));
        assertFalse(parameterConstants.isValidEmail("taro.example.com"));
        assertFalse(parameterConstants.isValidEmail(""));
    }

    @Test
    public void appendElementPutsTheElementFirstAndRemoveDuplicatesKeepsEachOnce() {
        assertArrayEquals(new String[] {"a", "b", "c"}, manager.appendElement(new String[] {"b", "c"}, "a"));
        // The result's order is not asserted, so it is sorted before the comparison.
        String[] unique = manager.removeDuplicates(new String[] {"b", "a", "b", "a"});
        Arrays.sort(unique);
        assertArrayEquals(new String[] {"a", "b"}, unique);
    }

    @Test
    public void getTimestampIsTheUtcTimeInTheTimeCardFormat() throws Exception {
        TimeZone deviceZone = TimeZone.getDefault();
        // Tokyo is 9 hours ahead of UTC, so a timestamp made in the default zone would miss the 5
        // s window by hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            String timestamp = manager.getTimestamp();
            assertTrue(timestamp, timestamp.matches("\\d{14}"));
            SimpleDateFormat utc = new SimpleDateFormat(BeaconUtils.TIMECARD_TIMESTAMP_FORMAT);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Parsing the string as UTC and landing within 5000 ms of now shows it holds UTC time.
            assertTrue(Math.abs(utc.parse(timestamp).getTime() - System.currentTimeMillis()) < 5000);
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void decodeUrlDecodesAndReencodesAndGetUrlDropsOneTrailingSlash() throws Exception {
        assertEquals("https://localhost/sateraito/time%20card?beacon=entrance",
                manager.decodeUrl("https%3A%2F%2Flocalhost%2Fsateraito%2Ftime%20card%3Fbeacon%3Dentrance"));
        // Two trailing slashes become one, and a URL without one comes back unchanged.
        assertEquals("https://localhost/sateraito/", manager.getUrl("https://localhost/sateraito//"));
        assertEquals("https://localhost/sateraito", manager.getUrl("https://localhost/sateraito"));
    }
}
