package com.dorbetor.intecom.vtc.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.weltabex.football.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.integrity.SdkConfig;
import server.AccountServer;
import testing.Wait;

/** The game's start as Android runs it: MainActivity, vtcInitSDK(1), then the services the SDK started. */
abstract class GameRun {

    MainActivity main;
    final List<Service> services = new ArrayList<>();

    /** The game is gone with the test: a later launch starts it again and loads its settings again. */
    @After
    public void leaveGame() {
        UnityPlayer.currentActivity = null;
        SdkConfig.GA_TRACKING_ID = "";
    }

    void startGame(Intent launch) throws Exception {
        AccountServer.start();
        AccountServer.requests.clear();
        UnityPlayer.messages.clear();
        ReflectionHelpers.setStaticField(SDKManager.class, "apiRequester", null);
        ReflectionHelpers.setStaticField(SDKManager.class, "installed", true);
        ReflectionHelpers.setStaticField(SDKManager.class, "checkInstalled", true);
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        main.vtcInitSDK(1);
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() == null) {
                continue; // not one of the app's services
            }
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1).get());
        }
        // the tracking chain's answers come back before the test goes on
        Wait.until(() -> !hits("openApp").isEmpty() && !SdkConfig.GA_TRACKING_ID.isEmpty());
    }

    /** The bodies of the activity hits with this action that the server got, oldest first. */
    static List<JSONObject> hits(String action) {
        List<JSONObject> found = new ArrayList<>();
        for (AccountServer.Request request : new ArrayList<>(AccountServer.requests)) {
            try {
                if (request.path.equals("/sdk/app/activity")
                        && request.json().getJSONObject("trackingModel").optString("action").equals(action)) {
                    found.add(request.json());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return found;
    }

    static AccountServer.Request received(String path) throws InterruptedException {
        AccountServer.Request[] found = new AccountServer.Request[1];
        Wait.until(() -> {
            for (AccountServer.Request request : new ArrayList<>(AccountServer.requests)) {
                found[0] = found[0] == null && request.path.equals(path) ? request : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }
}
