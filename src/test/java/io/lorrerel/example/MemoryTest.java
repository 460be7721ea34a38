/*
 * Checks the memory warning forwarder. Low-memory and trim callbacks on the activity become Unity
 * messages to the MemoryCallback object, and isLowMemory is judged from the activity manager's
 * memory info.
 */
package io.lorrerel.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.Lanbevio.MemoryCallback.MemoryLowCallback;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class MemoryTest extends SdkTestBase {

    private static final long MB = 1024 * 1024;

    @Test
    public void callbacksReachUnityOnceUntilUnsubscribed() {
        UnityPlayer.messages.clear();
        MemoryLowCallback.Subscribe(activity); // the example subscribed already

        activity.onLowMemory();
        activity.onTrimMemory(15);
        // Subscribing a second time must not double the messages: two events give exactly two
        // entries. The trim level is appended to the method text, as in "onTrimMemory15".
        assertEquals(2, UnityPlayer.messages.size());
        assertArrayEquals(new String[]{"MemoryCallback", "OnReceiveMemoryWarning", "onLowMemory"}, UnityPlayer.messages.get(0));
        assertArrayEquals(new String[]{"MemoryCallback", "OnReceiveMemoryWarning", "onTrimMemory15"}, UnityPlayer.messages.get(1));

        MemoryLowCallback.UnSubscribe(activity);
        activity.onLowMemory();
        assertEquals(2, UnityPlayer.messages.size());
    }

    @Test
    public void lowMemoryIsTheSystemFlagOrWithin30MbOfTheThreshold() {
        assertFalse(lowMemory(false, 1000 * MB, 200 * MB));
        assertTrue(lowMemory(true, 1000 * MB, 200 * MB));
        // Without the system flag, 230 MB available over a 200 MB threshold is within 30 MB and
        // counts as low, while 231 MB does not.
        assertTrue(lowMemory(false, 230 * MB, 200 * MB));
        assertFalse(lowMemory(false, 231 * MB, 200 * MB));
    }

    private boolean lowMemory(boolean lowMemory, long availMem, long threshold) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.lowMemory = lowMemory;
        info.availMem = availMem;
        info.threshold = threshold;
        info.totalMem = 4096 * MB;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        return MemoryLowCallback.isLowMemory();
    }
}
