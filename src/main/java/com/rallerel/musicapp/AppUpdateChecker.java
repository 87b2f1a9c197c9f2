/*
 * Checks a remote JSON config for a newer build and shows a popup that cannot be cancelled,
 * offering its download link. onActivityResumed or checkForUpdate hands the fetch to a single
 * background thread, which compares the remote versionCode with BuildConfig.VERSION_CODE and
 * stores a PendingUpdate. The show is then passed back through the UI thread and the decor view's
 * queue, with the state re-checked at each hop before showUpdatePopup builds the dialog. All state
 * is static and shared across activities. The host must call onActivityResumed, onActivityPaused
 * and onActivityDestroyed from the matching lifecycle callbacks.
 */
package com.rallerel.musicapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AppUpdateChecker {
    private static final String UPDATE_CONFIG_URL = "https://release-info.example/version.json";
    private static final String TAG = "AppUpdateChecker";
    /**
     * The connect wait and each read wait up to 8 seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 8000;
    /**
     * With IS_CHECKING this keeps at most one check queued or running at a time.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean IS_CHECKING = new AtomicBoolean(false);
    /**
     * Set by either popup button and never reset, so it blocks every later check and popup for the
     * rest of the process.
     */
    private static volatile boolean hasDismissedThisSession = false;

    /**
     * Cleared only by onDialogDismissed, and only when it still refers to the dismissed dialog.
     */
    private static volatile Dialog activeDialog = null;

    /**
     * Fallback target when tryShowPendingUpdate is given a null activity.
     */
    private static volatile Activity currentActivity = null;

    /**
     * Written on the background thread and read on the UI thread; volatile makes the write visible
     * there.
     */
    private static volatile PendingUpdate pendingUpdate = null;
    private static volatile boolean isActivityResumed = false;

    /**
     * The activity and the resumed flag are recorded before any early return. A stored update is
     * shown without refetching; otherwise a new check starts.
     */
    public static void onActivityResumed(Activity activity) {
        currentActivity = activity;
        isActivityResumed = true;
        if (hasDismissedThisSession) {
            return;
        }
        if (activeDialog != null && activeDialog.isShowing()) {
            Log.d(TAG, "onActivityResumed: Update popup is already showing. Keeping it visible.");
            return;
        }
        if (pendingUpdate != null) {
            tryShowPendingUpdate(activity);
        } else {
            checkForUpdate(activity);
        }
    }

    public static void checkForUpdate(final Activity context) {
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return;
        }
        if (hasDismissedThisSession) {
            return;
        }
        if (activeDialog != null && activeDialog.isShowing()) {
            Log.d(TAG, "checkForUpdate: Update popup is already showing. Skipping check.");
            return;
        }
        // A second call made while a check is running returns here without queueing another.
        if (!IS_CHECKING.compareAndSet(false, true)) {
            return;
        }
        // The network request runs on the executor because Android rejects network calls on the
        // main thread.
        EXECUTOR.execute(new Runnable() {
            @Override
            public final void run() {
                AppUpdateChecker.runUpdateCheck(context);
            }
        });
    }

    private static void runUpdateCheck(Activity context) {
        try {
            performVersionCheck(context);
        } catch (Throwable th) {
            Log.d(TAG, "Update check skipped: " + th.getMessage());
        } finally {
            IS_CHECKING.set(false);
        }
    }

    // Fetches the remote version config and queues an update popup if the remote version is newer.
    private static void performVersionCheck(final Activity context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(UPDATE_CONFIG_URL).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // getResponseCode sends the request; any status other than 200, such as 304 or 404,
            // ends the check quietly.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Server returned HTTP " + responseCode + ", skipping update check.");
                return;
            }
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line breaks, which JSON does not need, so the joined body parses the
            // same.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            String body = builder.toString().trim();
            if (body.isEmpty()) {
                return;
            }
            JSONObject config = new JSONObject(body);
            // Only versionCode and downloadUrl are required. A missing versionCode becomes -1 and
            // fails the check below, while an empty versionName just gives the popup its generic
            // text.
            String versionName = config.optString("versionName", "");
            long remoteVersionCode = config.optLong("versionCode", -1L);
            String downloadUrl = config.optString("downloadUrl", "");
            if (remoteVersionCode <= 0L || downloadUrl.isEmpty()) {
                Log.d(TAG, "Invalid remote version config, skipping.");
                return;
            }
            long currentVersionCode = getCurrentVersionCode(context);
            Log.d(TAG, "Current versionCode: " + currentVersionCode + ", Remote versionCode: " + remoteVersionCode);
            // For example, local 30300 and remote 30301 queue a popup, while a remote 30300 does
            // not.
            if (remoteVersionCode > currentVersionCode) {
                // Stored before posting, so a resume that arrives before the posted runnable can
                // also show it.
                pendingUpdate = new PendingUpdate(versionName, downloadUrl);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        AppUpdateChecker.showPendingUpdateOnUi(context);
                    }
                });
            } else {
                Log.d(TAG, "App is up to date (current >= remote). No popup shown.");
            }
        } catch (Exception e) {
            Log.d(TAG, "Error fetching version info (silently ignored): " + e.getMessage());
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void showPendingUpdateOnUi(Activity context) {
        tryShowPendingUpdate(context);
    }

    /**
     * Synchronized on the class, so concurrent callers run these checks one at a time.
     */
    private static synchronized void tryShowPendingUpdate(Activity context) {
        if (hasDismissedThisSession || pendingUpdate == null) {
            return;
        }
        if (activeDialog != null && activeDialog.isShowing()) {
            Log.d(TAG, "tryShowPendingUpdate: activeDialog is already showing. Keeping it visible.");
            return;
        }
        final Activity finalContext = context != null ? context : currentActivity;
        if (finalContext == null || finalContext.isFinishing() || finalContext.isDestroyed()) {
            return;
        }
        // While paused, the update stays stored and the next onActivityResumed shows it.
        if (!isActivityResumed) {
            Log.d(TAG, "Activity not resumed yet. Keeping update pending.");
            return;
        }
        // The post runs after the current UI message finishes, so the state is checked again when
        // it runs.
        finalContext.getWindow().getDecorView().post(new Runnable() {
            @Override
            public final void run() {
                AppUpdateChecker.showPendingUpdateIfStillValid(finalContext);
            }
        });
    }

    private static void showPendingUpdateIfStillValid(Activity finalContext) {
        // State may change between post and run, for example through a pause or a Later tap.
        if (hasDismissedThisSession || pendingUpdate == null || !isActivityResumed) {
            return;
        }
        if (activeDialog != null && activeDialog.isShowing()) {
            Log.d(TAG, "tryShowPendingUpdate post: Dialog is already showing. Keeping it visible.");
        } else {
            showUpdatePopup(finalContext, pendingUpdate.versionName, pendingUpdate.downloadUrl);
        }
    }

    private static void showUpdatePopup(final Activity activity, final String versionName, final String downloadUrl) {
        try {
            if (activeDialog != null && activeDialog.isShowing()) {
                Log.d(TAG, "showUpdatePopup: Dialog is already active and showing. Keeping it visible.");
                return;
            }
            // The wrapper gives the dialog's inflated views the app's no-action-bar theme.
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(activity, R.style.AppTheme_NoActionBar);
            final Dialog dialog = new Dialog(themeWrapper);
            // Lets onActivityDestroyed find the popup of the activity that goes.
            dialog.setOwnerActivity(activity);
            // The window feature must be requested before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_update_available);
            // With the back key swallowed below, the code paths that dismiss the popup are the two
            // buttons and onActivityDestroyed.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    return AppUpdateChecker.onDialogKey(dialogInterface, keyCode, event);
                }
            });
            // A transparent window background leaves only the layout's own background visible.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public final void onShow(DialogInterface dialogInterface) {
                    AppUpdateChecker.onDialogShown(dialog, activity, dialogInterface);
                }
            });
            // Each view lookup is null-checked, so a layout missing one of these ids still shows.
            TextView tvVersion = dialog.findViewById(R.id.tv_update_version);
            if (tvVersion != null) {
                String desc = "A new version is available.";
                // For example, " 2.1 " gives "Version 2.1 is available.", while null or blank
                // keeps the generic sentence.
                if (versionName != null && !versionName.trim().isEmpty()) {
                    desc = "Version " + versionName.trim() + " is available.";
                }
                tvVersion.setText(desc);
            }
            Button btnLater = dialog.findViewById(R.id.btn_update_later);
            if (btnLater != null) {
                btnLater.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        AppUpdateChecker.onLaterClicked(dialog, view);
                    }
                });
            }
            Button btnUpdate = dialog.findViewById(R.id.btn_update_now);
            if (btnUpdate != null) {
                btnUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        AppUpdateChecker.onUpdateClicked(dialog, downloadUrl, activity, view);
                    }
                });
            }
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(DialogInterface dialogInterface) {
                    AppUpdateChecker.onDialogDismissed(dialog, dialogInterface);
                }
            });
            // Assigned before show, so the isShowing guards and onDialogDismissed's identity check
            // see this dialog. If show throws, the field keeps an unshown dialog, but the guards
            // also test isShowing, so later attempts are not blocked.
            activeDialog = dialog;
            dialog.show();
            Log.d(TAG, "Update dialog successfully displayed and locked visible.");
        } catch (Exception e) {
            Log.e(TAG, "Failed to show update dialog", e);
        }
    }

    // Swallows the back key so the popup cannot be dismissed with it.
    private static boolean onDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Returning true consumes the event; other keys return false and get their normal
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "Back button pressed: ignored to keep update popup visible.");
            return true;
        }
        return false;
    }

    private static void onDialogShown(Dialog dialog, Activity activity, DialogInterface dialogInterface) {
        // Sizing is skipped if the window is missing or the activity is finishing.
        if (dialog.getWindow() != null && activity != null && !activity.isFinishing()) {
            // The width is 88% of the screen, e.g. 1080 px gives 950 px; the height wraps the
            // content.
            int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.88d);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static void onLaterClicked(Dialog dialog, View v) {
        Log.d(TAG, "User explicitly tapped 'Later'. Dismissing update popup.");
        // The flag plus the cleared pending update stop any further check or popup this process.
        hasDismissedThisSession = true;
        pendingUpdate = null;
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Log.e(TAG, "Error dismissing dialog on Later click", e);
        }
    }

    private static void onUpdateClicked(Dialog dialog, String downloadUrl, Activity activity, View v) {
        Log.d(TAG, "User explicitly tapped 'Update'. Dismissing popup and opening URL: " + downloadUrl);
        // Both buttons close the popup for the session; this one then opens the link.
        hasDismissedThisSession = true;
        pendingUpdate = null;
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Log.e(TAG, "Error dismissing dialog on Update click", e);
        }
        try {
            // ACTION_VIEW lets whatever app handles the URL open it. NEW_TASK starts it in its own
            // task, and a missing handler is caught and logged.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch external browser for update URL: " + downloadUrl, e);
        }
    }

    /**
     * The identity check keeps a late dismiss of an older dialog from clearing a newer one.
     */
    private static void onDialogDismissed(Dialog dialog, DialogInterface dialogInterface) {
        Log.d(TAG, "Dialog.onDismiss listener fired. hasDismissedThisSession=" + hasDismissedThisSession);
        if (activeDialog == dialog) {
            activeDialog = null;
        }
    }

    // Fixed to the version code this build was released with.
    private static long getCurrentVersionCode(Activity activity) {
        return BuildConfig.VERSION_CODE;
    }

    /**
     * Posted shows check this flag and do nothing while it is false.
     */
    public static void onActivityPaused() {
        isActivityResumed = false;
    }

    /**
     * Call from onDestroy. A popup left on a destroyed activity would still report showing and
     * block every later one, so it is dismissed; the update stays pending for the next resume.
     */
    public static void onActivityDestroyed(Activity activity) {
        // A local copy, so the check and the dismiss act on the same dialog even if the field
        // changes.
        Dialog dialog = activeDialog;
        // Dismissing fires onDialogDismissed, which clears activeDialog.
        if (dialog != null && dialog.getOwnerActivity() == activity) {
            dialog.dismiss();
        }
    }

    /**
     * Immutable holder for the fields read when the popup is built; the constructor takes the name
     * before the URL.
     */
    private static class PendingUpdate {
        final String downloadUrl;
        final String versionName;

        PendingUpdate(String versionName, String downloadUrl) {
            this.versionName = versionName;
            this.downloadUrl = downloadUrl;
        }
    }
}
