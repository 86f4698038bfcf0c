/*
 * Checks the tracking the SDK reports to AccountServer once the game starts and the device token
 * is known. That covers an install report, the firstOpen, openApp and installed hits, a crash hit
 * through the default uncaught handler, a closeApp hit when the task is removed, and the login
 * info body with signature, version, root flag and archive hashes. Server-side state such as
 * installedDevices is set before startGame, and hits sent in the background are awaited with
 * Wait.until. The Before and After pair clears the JVM-wide default uncaught handler for each test
 * and then puts the earlier one back.
 */
package com.dorbetor.intecom.vtc.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.dorbetor.intecom.vtc.common.Common;
import com.onesignal.OneSignal;
import com.weltabex.football.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.integrity.SdkConfig;
import server.AccountServer;
import testing.Wait;

/** Install and open tracking from the device token on, the close-app event and the login info upload. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends GameRun {

    /**
     * Holds the default handler that was in place before the test, so that a reporter installed
     * during one test does not stay for the later ones.
     */
    private Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void keepCrashHandler() {
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Cleared so that the handler read after startGame can only be one the SDK installed. If
        // none is installed, the uncaughtException call below fails on null.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @After
    public void restoreCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    @Test
    public void deviceTokenStartsInstallFirstOpenOpenAppAndCrashTracking() throws Exception {
        AccountServer.installedDevices.clear();
        startGame(null);
        // The device token read from OneSignal must be non-empty and equal both
        // SdkConfig.DEVICE_TOKEN and the "DeviceToken" preference.
        String token = OneSignal.getDeviceState().getUserId();
        assertFalse(token.isEmpty());
        assertEquals(token, SdkConfig.DEVICE_TOKEN);
        assertEquals(token, Common.getPreferenceUtil(main).getString("DeviceToken"));

        AccountServer.Request install = received("/sdk/app/firstinstall");
        assertEquals("1001", install.params.get("client_id"));
        assertEquals("1", install.params.get("direct"));
        // Only openApp is awaited; the installed and firstOpen hits are read at once after it, so
        // they are expected to have arrived no later than openApp.
        assertTrue(Wait.until(() -> hits("openApp").size() == 1));
        JSONObject installed = hits("installed").get(0);
        // The activityType codes this class fixes are installed 7, firstOpen 1, openApp 2,
        // closeApp 3 and crash 4.
        assertEquals(7, installed.getInt("activityType"));
        assertEquals(token, installed.getString("deviceToken"));
        assertEquals("utm_source=direct&utm_medium=apk", installed.getString("utm"));
        assertEquals(1, hits("firstOpen").get(0).getInt("activityType"));
        assertEquals(2, hits("openApp").get(0).getInt("activityType"));

        // the crash reporter is in place: a crash is reported before it goes on
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(Wait.until(() -> hits("crash").size() == 1));
        JSONObject crash = hits("crash").get(0);
        assertEquals(4, crash.getInt("activityType"));
        // Throwable.toString gives "java.lang.IllegalStateException: boom", which contains the
        // checked text, so the label may carry the package prefix or a stack trace.
        assertTrue(crash.getJSONObject("trackingModel").getString("label").contains("IllegalStateException: boom"));
    }

    @Test
    public void knownDeviceIsNoFreshInstall() throws Exception {
        // Registers the device for client 1001 in the form AccountServer checks, so the server
        // treats this start as a known device.
        AccountServer.installedDevices.add("1001/");
        startGame(null);
        assertTrue(Wait.until(() -> hits("openApp").size() == 1));
        assertEquals(1, hits("firstOpen").size());
        // A known device gets no installed hit, yet the INSTALLED_FLAG preference is still set to
        // "true".
        assertTrue(hits("installed").isEmpty());
        assertEquals("true", Common.getPreferenceUtil(main).getString("INSTALLED_FLAG"));

        // the host activity made again starts the SDK again: still one device-token receiver
        Robolectric.buildActivity(MainActivity.class).setup().get().vtcInitSDK(1);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("intecom.vtc.sdk.devicetoken")).size());
    }

    @Test
    public void removingTheTaskReportsCloseApp() throws Exception {
        startGame(null);
        // Takes the running Services instance from the services list; get() throws if the game
        // start created none.
        Services services = (Services) this.services.stream().filter(s -> s instanceof Services).findFirst().get();
        // Passes the activity's intent in, as the system does when the task is removed.
        services.onTaskRemoved(main.getIntent());
        assertTrue(Wait.until(() -> hits("closeApp").size() == 1));
        assertEquals(3, hits("closeApp").get(0).getInt("activityType"));
    }

    @Test
    public void loginInfoCarriesSignatureVersionRootAndApkHashes() throws Exception {
        // a signed package whose archive holds a dex, the Mono runtimes and the game assembly
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.weltabex.football");
        info.signatures = new Signature[]{new Signature("3082016a30820113a0030201")};
        // Each of the four archive entries holds its own name as content, so the hashes come from
        // fixed bytes.
        File apk = File.createTempFile("game", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[]{"classes.dex", "lib/armeabi-v7a/libmono.so", "lib/x86/libmono.so",
                    "assets/bin/Data/Managed/Assembly-CSharp.dll"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
        // Points the application's sourceDir at the temporary archive, so the hashing reads that
        // file.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
        // Cleared before the start so that no value left in this static by an earlier test appears
        // in the body.
        SdkConfig.dexHashes = "";
        startGame(null);
        // Sending content for "player1" is what leads to the login info post checked below.
        SDKManager.pushContent("player1", 1);

        JSONObject body = received("/sdk/loginfogame/createloginforgame").json();
        assertEquals("player1", body.getString("accountName"));
        assertEquals(64, body.getString("signature").length());
        assertEquals("1.0.0/1", body.getString("version"));
        assertEquals("No", body.getString("root"));
        // The expected formats are: dex is "classes.dex:" plus 64 upper-case hex digits, arm is
        // labelled "armeabi: " even though the entry sits under armeabi-v7a, x86 is "x86: " plus
        // the hash, and dll is the bare 64-digit hash.
        assertTrue(body.getString("dex").matches("classes\\.dex:[0-9A-F]{64}"));
        assertTrue(body.getString("arm").matches("armeabi: [0-9A-F]{64}"));
        assertTrue(body.getString("x86").matches("x86: [0-9A-F]{64}"));
        assertTrue(body.getString("dll").matches("[0-9A-F]{64}"));
        apk.delete();
    }
}
