/*
 * Drives the launch flow with Robolectric: MainActivity starts IntroActivity for a result, the
 * intro shows its version label and finishes with RESULT_OK once its timer fires, and handing that
 * result back makes MainActivity start LoginActivity. Main-looper time is advanced by hand, so the
 * intro's delay is checked as a window rather than waited out in real time.
 */
package com.norvivio.hdc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.duks.suho.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void launcherShowsIntroForItsTimeThenLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult intro = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), intro.intent.getComponent().getClassName());

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro.intent).setup().get();
        assertEquals("Version 1.5.11", ((TextView) introActivity.findViewById(R.id.tvVersion)).getText().toString());
        // Advancing the main looper 1700 ms and then 100 ms more brackets the intro's delay: it
        // must not be finishing at 1700 ms but must be by 1800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertFalse(introActivity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(introActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(introActivity).getResultCode());

        shadowOf(main).receiveResult(intro.intent, Activity.RESULT_OK, null);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
