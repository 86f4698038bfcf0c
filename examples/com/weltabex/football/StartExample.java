package com.weltabex.football;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import app.core.AppConstants;
import app.integrity.SdkConfig;
import server.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host (Robolectric): the account-server stand-in runs, Android launches
 * StartupActivity, which starts MainActivity; the Unity game's part then calls vtcInitSDK(1).
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        AccountServer.start();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        System.out.println("StartupActivity started: " + next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        main.vtcInitSDK(1);
        // Android runs the services the SDK starts; the push token they get starts the tracking chain.
        for (Intent service; (service = shadowOf(main.getApplication()).getNextStartedService()) != null; ) {
            if (service.getComponent() != null) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            }
        }
        for (int i = 0; i < 100 && SdkConfig.GA_TRACKING_ID.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("GA_TRACKING_ID=" + SdkConfig.GA_TRACKING_ID
                + " showFacebookButton=" + AppConstants.showFacebookButton
                + " showGoogleButton=" + AppConstants.showGoogleButton);

        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start itself opened (a permission request) is not the second launch's
        }
        StartupActivity second = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent again = shadowOf(second).getNextStartedActivity();
        System.out.println("second launch while MainActivity lives started: "
                + (again == null ? "nothing" : again.getComponent().getClassName())
                + " (UnityPlayer.currentActivity=" + UnityPlayer.currentActivity.getClass().getSimpleName() + ")");
    }
}
