/*
 * Checks a remote config for a newer Android version code and, once the user agrees, downloads the
 * APK to external storage and opens it with the system installer. startUpdate fetches the config
 * on a worker thread, and checkVersion compares version codes there. updateVersion then stores the
 * URL and posts a message to a main-looper handler, which builds the dialogs. The dialog's Update
 * button runs downFile on another thread, which reports back through down or downFailed on the
 * main thread. initDialog must run before downFile and update, because it sets the shared
 * _progressDlg and _apkFileName fields.
 */
package com.dalrerex.update;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAndroidModule extends ReactContextBaseJavaModule {
    private static final String TAG="UpdateAndroidModule";
    Dialog dialog;
    /**
     * _appDownUrl is written on the config worker thread and read later on the main thread when
     * the Update button is pressed.
     */
    String _appDownUrl,_apkFileName;
    ProgressDialog _progressDlg;
    private static final int SHOW_UPDATE_DIALOG = 1;

    public UpdateAndroidModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UpdateAndroidModule";
    }

    @ReactMethod
    public void startUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemUtils.setContext(getCurrentActivity());
                // Appending the current time in seconds as a query parameter makes the request URL
                // differ from one second to the next.
                String package_config = SystemUtils.getPropertiesByKey("PACKAGE_CONFIG") + "?v=" + System.currentTimeMillis() / 1000;
                Log.d(TAG,"http 请求数据" +package_config);
                JSONObject msg = Constants.httpRequest(package_config);
                Log.d(TAG,"http 请求数据" +msg);
                // A null response ends the check silently, with no dialog and no event.
                if (msg != null) {
                    checkVersion(msg);
                }
            }
        }).start();

    }

    /**
     * Runs on the config worker thread. With a current code of 5 and a remote versionCode of 7 it
     * offers the update; with 7 against 7 it only logs. A missing versionCode reads as 0, so it is
     * never greater than a positive current code. A current code of 0 skips the comparison
     * entirely.
     */
    private void checkVersion(final JSONObject msg) {
        try {
            final int curVersionCode = SystemUtils.getVersionCode(getCurrentActivity());
            SystemUtils.getVersionName(getCurrentActivity());
            JSONObject obj =msg.optJSONObject("androidVersion");
            Log.d(TAG,"当前版本："+curVersionCode);
            if (curVersionCode != 0 && obj!=null) {
                int newVersionCode = obj.optInt("versionCode");
                if (curVersionCode < newVersionCode) {
                    Log.d(TAG,"提示更新最新版本");
                    // getString throws JSONException when app_down_Url is absent; the catch below
                    // only prints it, so no dialog appears.
                    String appDownUrl = obj.getString("app_down_Url");

                    updateVersion(curVersionCode, newVersionCode, appDownUrl);
                } else {
                    Log.d(TAG,"最新版本");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The handler message carries no payload, so the URL is passed through the _appDownUrl field
     * for the Update button to read.
     */
    private void updateVersion(int curVersion, int newVersion, String appDownUrl ) {
        _appDownUrl = appDownUrl;
        _mainHandler.sendEmptyMessage(SHOW_UPDATE_DIALOG);

    }

    private void showToast(final String message) {
        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Bound to the main looper so that dialogs are built on the UI thread. The field initializer
     * can call getReactApplicationContext because Java runs field initializers after the super
     * constructor has stored the context.
     */
    @SuppressLint("HandlerLeak")
    private Handler _mainHandler = new Handler(getReactApplicationContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, msg.what + "");
            try {
                switch (msg.what) {
                    case SHOW_UPDATE_DIALOG: {
                        initDialog();
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.d(TAG, "error: " + e.toString());
            }
        }
    };
    /**
     * The progress dialog is prepared here but shown only when Update is pressed. Making it
     * non-cancelable keeps the user from dismissing it mid-download. _apkFileName set here is the
     * path used by both downFile and update.
     */
    private void initDialog() {
         _progressDlg = new ProgressDialog(getCurrentActivity());
        _progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _progressDlg.setCanceledOnTouchOutside(false);
        _progressDlg.setIndeterminate(false);
        _apkFileName = "hbq.apk";
        _progressDlg.setCancelable(false);
        final String message = "发现新版本,是否更新？";

        String title = "软件更新";
        Dialog dialog = new AlertDialog.Builder(getCurrentActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();

                            }
                        })
                .setPositiveButton("更新",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                _progressDlg.setTitle("正在下载");
                                _progressDlg.setMessage("请稍候...");
                                 downFile(_appDownUrl);
                            }
                        }).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }
    /**
     * 下載文件
     */
    private void downFile(final String url) {
        // Shown on the calling UI thread before the download thread starts.
        _progressDlg.show();
        new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response;
                try {
                    response = client.execute(get);
                    // Turning a non-200 status into an IOException routes it to the same
                    // downFailed path as network errors.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new IOException(response.getStatusLine().toString());
                    }
                    HttpEntity entity = response.getEntity();
                    long length = entity.getContentLength();
                    // The cast applies before the division, so progress is counted in 1024-byte
                    // units. For example, a length of 2,048,000 gives a max of 2000, while an
                    // unknown length of -1 gives -1/1024, which is 0 in integer division.
                    _progressDlg.setMax((int) length / 1024);

                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    // When the entity has no content stream, no file is written, yet control still
                    // reaches down().
                    if (is != null) {
                        File file = new File(
                                android.os.Environment
                                        .getExternalStorageDirectory(), _apkFileName);
                        fileOutputStream = new FileOutputStream(file);
                        byte[] b = new byte[1024];
                        int ch = -1;
                        int count = 0;
                        // count accumulates bytes read, so after 3,072 bytes the progress is 3.
                        // Progress is updated only when the server reported a length.
                        while ((ch = is.read(b)) != -1) {
                            fileOutputStream.write(b, 0, ch);
                            count += ch;
                            if (length > 0) {
                                _progressDlg.setProgress(count / 1024);
                            }
                        }
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    down();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    downFailed();
                } catch (IOException e) {
                    e.printStackTrace();
                    downFailed();
                }
            }
        }.start();
    }

    /**
     * The event is emitted before update() because update() ends the process right after starting
     * the installer.
     */
    private void down() {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _progressDlg.cancel();
                sendEvent("finishedAndroidUpdate", "success");
                update();
            }
        });

    }

    /**
     * Cancels the progress dialog and shows a toast; no event is sent to JavaScript on failure.
     */
    private void downFailed() {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _progressDlg.cancel();
                showToast("下载失败");
            }
        });
    }

    /**
     * Opening the downloaded file's URI with the APK MIME type lets the system package installer
     * handle it. FLAG_ACTIVITY_NEW_TASK starts it as a separate task. The app's own process is
     * then killed immediately.
     */
    void update() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(
                Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory(), _apkFileName)),
                "application/vnd.android.package-archive");
        getCurrentActivity().startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Emits through RCTDeviceEventEmitter, so JavaScript listeners receive returnMsg by
     * subscribing to eventName.
     */
    private void sendEvent(String eventName, String returnMsg) {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, returnMsg);
    }

}
