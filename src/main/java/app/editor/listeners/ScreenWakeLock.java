/*
 * Static, process-wide holder for a wake lock and keyguard state; the class is abstract and is
 * never instantiated. releaseWakeLock releases the lock if one is present, then clears the field.
 */
package app.editor.listeners;

import android.app.KeyguardManager;
import android.os.PowerManager;

public abstract class ScreenWakeLock
{
    public static PowerManager.WakeLock wakeLock = null;

    public static KeyguardManager keyguardManager = null;
    public static KeyguardManager.KeyguardLock keyguardLock = null;
    public static boolean keyguardDisabled = false;

    public static void releaseWakeLock()
    {
        if(wakeLock != null)
        {
            wakeLock.release();
        }
        wakeLock = null;
    }

    /**
     * releaseWakeLock leaves this flag unchanged, so it must be reset separately.
     */
    public static boolean wakeLockHeld = false;
}
