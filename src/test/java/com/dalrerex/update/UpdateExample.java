/*
 * Hosts the update module under Robolectric without a running React Native bridge. host builds a
 * ReactApplicationContext whose event emitter records into a list, and await pumps the main looper
 * until a condition holds. run starts an update, answers the dialog according to the answer system
 * property, and prints the dialog, the saved APK, the recorded events and the install intent.
 */
package com.dalrerex.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start (README): plays React Native's host, whose bridge can't run on a JVM. */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

    /** The host's context, with a JavaScript side that records events. */
    static UpdateAndroidModule host(Activity activity, final List<String> events) {
        // Every requested JavaScript module is answered with an emitter that appends "name: data"
        // to events, for example "finishedAndroidUpdate: success".
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                return jsInterface.cast(new DeviceEventManagerModule.RCTDeviceEventEmitter() {
                    @Override
                    public void emit(String eventName, Object data) {
                        events.add(eventName + ": " + data);
                    }
                });
            }
        };
        // Resuming with the activity gives the context a current activity.
        context.onResume(activity);
        // Goes through the package, as React Native would, and takes its single module.
        return (UpdateAndroidModule) new UpdateAndroidPackage().createNativeModules(context).get(0);
    }

    /** Runs the main looper until done, for at most millis. */
    static boolean await(BooleanSupplier done, long millis) throws InterruptedException {
        // Polls every 50 ms and checks the condition after idling, so posted work runs first. On
        // timeout it returns false, so millis 1000 gives about 20 checks.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        host(activity, events).startUpdate();
        if (!await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000)) {
            System.out.println("No update dialog came.");
            return;
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        // -Danswer=cancel clicks the negative button, and any other value clicks the positive one.
        boolean cancel = "cancel".equals(System.getProperty("answer"));
        dialog.getButton(cancel ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        // When cancelling, only 1 s is allowed, since no event is expected.
        await(() -> !events.isEmpty(), cancel ? 1000 : 10000);
        File apk = new File(Environment.getExternalStorageDirectory(), "hbq.apk");
        System.out.println(apk + ": " + (apk.exists() ? apk.length() + " bytes" : "not downloaded"));
        System.out.println("Events JavaScript got: " + events);
        System.out.println("Installer: " + shadowOf(activity).getNextStartedActivity());
    }
}
