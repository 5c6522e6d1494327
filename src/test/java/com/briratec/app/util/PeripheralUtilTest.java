/*
 * Checks how PeripheralUtil reads a device from its advertised name. A name starting with the play
 * or band word (case ignored) gives that kind, and another serial-like name gives TOUCH. Stair
 * counting is shown only for the play kind, sleep only for touch and band, and a null name has no
 * kind and no abilities.
 */
package com.briratec.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PeripheralUtilTest {

    @Test
    public void deviceKindAndAbilitiesComeFromTheName() {
        assertEquals(PeripheralUtil.Device.PLAY, PeripheralUtil.getDeviceFromPeripheralName("Play 1234"));
        assertEquals(PeripheralUtil.Device.BAND, PeripheralUtil.getDeviceFromPeripheralName("BAND-77"));
        assertEquals(PeripheralUtil.Device.TOUCH, PeripheralUtil.getDeviceFromPeripheralName("H3CB6EDA18BD325F632E"));
        // A null name gives no kind rather than throwing.
        assertNull(PeripheralUtil.getDeviceFromPeripheralName(null));

        assertTrue(PeripheralUtil.hasStairCountingAbilities("Play 1234"));
        assertFalse(PeripheralUtil.hasStairCountingAbilities("H3CB6EDA18BD325F632E"));
        assertTrue(PeripheralUtil.hasSleepCountingAbilities("H3CB6EDA18BD325F632E"));
        assertTrue(PeripheralUtil.hasSleepCountingAbilities("Band-77"));
        assertFalse(PeripheralUtil.hasSleepCountingAbilities("Play 1234"));
        assertFalse(PeripheralUtil.hasSleepCountingAbilities(null));
        assertFalse(PeripheralUtil.hasStairCountingAbilities(null));
    }

    @Test
    public void lowBatteryAtTwentyPercent() {
        // The threshold is inclusive: 20 percent counts as low, 21 does not.
        assertTrue(PeripheralUtil.hasLowBattery(20, PeripheralUtil.Device.TOUCH));
        assertFalse(PeripheralUtil.hasLowBattery(21, PeripheralUtil.Device.TOUCH));
        // With no device kind, even 5 percent is not reported as low.
        assertFalse(PeripheralUtil.hasLowBattery(5, null));
    }
}
