/*
 * Checks that the shared LorreRel instance is ready and holds exactly the two config entries
 * welcome and event.
 */
package io.lorrerel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.lorrerel.common.LorreRel;

import org.junit.Test;

public class SetupTest extends SdkTestBase {

    @Test
    public void setupInitializesAgainstTheServerAndReadsItsConfig() {
        LorreRel lorrerel = LorreRel.getInstance();

        assertTrue(lorrerel.isReady());
        assertEquals("hello", lorrerel.getConfig("welcome"));
        assertEquals("on", lorrerel.getConfigs().optString("event"));
        assertEquals(2, lorrerel.getConfigs().length());
        // A key that is not in the config reads as an empty string, not null.
        assertEquals("", lorrerel.getConfig("missing"));
    }
}
