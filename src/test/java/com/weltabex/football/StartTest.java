/*
 * Walks once through the app's start. StartupActivity launches MainActivity, vtcInitSDK(1) tells
 * the game OnFinishInit with code 0 and loads tracking settings and button flags from
 * AccountServer, and a second launch while the game runs finishes without starting anything. The
 * static UnityPlayer and SdkConfig state is reset first, because it outlives other tests in the
 * same JVM.
 */
package com.weltabex.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import app.core.AppConstants;
import app.integrity.SdkConfig;
import server.AccountServer;
import testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsUnityHostAndInitSdkLoadsTrackingConfig() throws Exception {
        AccountServer.start();
        UnityPlayer.currentActivity = null;
        UnityPlayer.messages.clear();
        SdkConfig.GA_TRACKING_ID = "";
        // These server flags are expected back in AppConstants after init: Facebook 1 and Google
        // 0.
        AccountServer.showFacebookButton = 1;
        AccountServer.showGoogleButton = 0;
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        main.vtcInitSDK(1);
        assertTrue(UnityPlayer.messages.contains("[GameManager].OnSdkMsgCallback {\"callbackType\":\"OnFinishInit\",\"code\":0}"));
        // The tracking id arrives in the background. The assertion fails if "UA-1001-1" is not
        // seen before Wait.until gives up.
        assertTrue(Wait.until(() -> "UA-1001-1".equals(SdkConfig.GA_TRACKING_ID)));
        assertEquals(1, AppConstants.showFacebookButton);
        assertEquals(0, AppConstants.showGoogleButton);

        // Drains the starts made by MainActivity, so they cannot be mistaken for a start by the
        // second launcher.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drops what the start itself opened
        }
        StartupActivity second = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // With the game already running, the second launcher starts nothing and finishes itself.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertTrue(second.isFinishing());
    }
}
