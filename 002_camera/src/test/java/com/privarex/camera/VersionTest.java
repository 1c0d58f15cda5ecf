/*
 * Checks that the static Privarex.getVersion works with no Android host and no init.
 */
package com.privarex.camera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Plain JUnit: no Android host and no init. */
public class VersionTest {
    @Test
    public void versionNeedsNoInit() {
        assertEquals("1.0.0.3", Privarex.getVersion());
    }
}
