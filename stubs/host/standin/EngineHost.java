/*
 * Stand-in for the game engine's host side (the engine is not rebuilt here): it runs the main
 * looper of a Robolectric-built Activity while the library's background work goes on, and sends
 * taps the way an engine's native code does, through OffersNative's pointer-data calls.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.offersnativeplugin.OffersNative;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class EngineHost {

    private static final long TIMEOUT_MILLIS = 20000;

    private EngineHost() {}

    /**
     * Runs what is due on the main looper, without moving its clock, until done or the timeout.
     */
    public static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("Timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Moves the main looper's clock on, running what falls due: layout, animation, timers. */
    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Taps the middle of the view: a touch down and up from native code, in nanoseconds.
     *
     * @return whether the activity handled both events
     */
    public static boolean tapThroughNative(OffersNative offers, View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long downNanos = SystemClock.uptimeMillis() * 1000000L;

        offers.resetPointerData(1);
        offers.setPointerCoordsData(0, x, y, 1f, 1f, 0f, 0f, 0f, 0f, 0f);
        offers.setPointerIdData(0, 0);
        boolean down = offers.processTouchEventFromNativeCallback(downNanos, downNanos, MotionEvent.ACTION_DOWN,
                0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        boolean up = offers.processTouchEventFromNativeCallback(downNanos, downNanos + 50000000L, MotionEvent.ACTION_UP,
                0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        return down && up;
    }
}
