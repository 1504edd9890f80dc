/*
 * Robolectric tests that run the update flow against a local HttpServer on port 8080, which serves
 * a version JSON and an APK. Each test goes through start, waits on the main looper for the prompt
 * dialog, and clicks a button. It then checks the recorded requests, the events sent to
 * JavaScript, the saved file, toasts and the install intent.
 */
package com.dalrerex.update;

import static com.dalrerex.update.UpdateExample.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndroidModuleTest {
    /**
     * versionCode 2 is above the 1 that noPromptWithoutANewerVersion treats as the app's own. The
     * download URL points back at this same server.
     */
    private static final String NEWER = "{\"androidVersion\":{\"versionCode\":2,\"app_down_Url\":\"http://localhost:8080/app.apk\"}}";
    private static final byte[] APK = "placeholder apk".getBytes();
    /**
     * The server's handler thread writes this list while the test thread reads it, hence
     * copy-on-write.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private Activity activity;

    /** Serves version.json (status, body), app.apk (APK), else 404; then starts the update. */
    private void start(final int status, final String body) throws Exception {
        // Frees port 8080 from any earlier round, because noPromptWithoutANewerVersion calls start
        // twice in one test.
        stop();
        requests.clear();
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String path = exchange.getRequestURI().getPath();
            boolean apk = path.equals("/app.apk");
            byte[] out = apk ? APK : body.getBytes("UTF-8");
            // version.json gets the given status with body, app.apk always gets 200 with APK, and
            // any other path gets 404 with body. So missing.apk yields a 404.
            exchange.sendResponseHeaders(apk ? 200 : path.equals("/version.json") ? status : 404, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateExample.host(activity, events).startUpdate();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private AlertDialog prompt() throws InterruptedException {
        // Returns null when no dialog appears within 3 s, which noPromptWithoutANewerVersion
        // relies on.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        start(200, NEWER);
        AlertDialog dialog = prompt();
        // The query must carry digits, such as /version.json?v=123. Only their form is checked.
        assertTrue(requests.get(0), requests.get(0).matches("/version\\.json\\?v=\\d+"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !events.isEmpty(), 10000);
        assertEquals("[finishedAndroidUpdate: success]", events.toString());
        File file = new File(Environment.getExternalStorageDirectory(), "hbq.apk");
        assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(file), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void failedDownloadClosesTheProgressAndTellsTheUser() throws Exception {
        start(200, NEWER.replace("app.apk", "missing.apk"));
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The latest dialog is the one opened after the click, and it must close once the 404
        // arrives.
        assertTrue(await(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declineClosesTheDialogAndDownloadsNothing() throws Exception {
        start(200, NEWER);
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A full second passes with no event, and a single request shows that only version.json
        // was fetched.
        assertFalse(await(() -> !events.isEmpty(), 1000));
        assertEquals(1, requests.size());
    }

    @Test
    public void noPromptWithoutANewerVersion() throws Exception {
        String own = NEWER.replace("\"versionCode\":2", "\"versionCode\":1");
        // Two cases: versionCode 1 with status 200, and a newer version behind status 500. Each
        // string splits into the three-digit status and the body after the space.
        for (String answer : new String[] {"200 " + own, "500 " + NEWER}) {
            start(Integer.parseInt(answer.substring(0, 3)), answer.substring(4));
            assertNull(answer, prompt());
        }
    }
}
