/*
 * Lets a shake gesture open a feedback prompt and, once the user confirms, starts an email with a
 * screenshot plus device and account details. initShakeFeedbackService must run first: it stores
 * the context and builds and starts the ShakeDetector that stop later uses. A shake shows a
 * two-button alert with this service as click handler. Choosing the second button captures the
 * window as a bitmap and hands it to a background task, which writes a JPEG and opens an email
 * chooser. The stored context must be an Activity, because the capture casts it to one.
 */
package com.obladex.prometheus.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.shakefeedback.ShakeDetector;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusConfig;
import com.obladex.prometheus.widgets.ShineDialogBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ShakeFeedbackService implements ShineDialogBuilder.OnClickOnShineDialog{

    private ShakeDetector shakeDetector;
    private Context context;
    private static ShakeFeedbackService sharedService;

    /**
     * The whole check-and-create runs under the class lock, so only one instance is ever built, at
     * the cost of locking on every call.
     */
    public static ShakeFeedbackService getInstance(){
        synchronized (ShakeFeedbackService.class){
            if (sharedService == null){
                sharedService = new ShakeFeedbackService();
            }

            return sharedService;
        }
    }

    /**
     * The context kept here is used later by onClick, by the screenshot task and for resources, so
     * it must outlive the service's use of it.
     */
    public void initShakeFeedbackService(final Context context){
        this.context = context;

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shakeDetector = new ShakeDetector(new ShakeDetector.Listener() {
            @Override
            public void hearShake() {
                Resources resources = context.getResources();
                // Cancel sits at index 0 and OK at index 1, which is why onClick treats pos 1 as
                // confirmation.
                String[] buttons = new String[] {resources.getString(R.string.alert_cancel), resources.getString(R.string.alert_ok)};
                // Skipping while a dialog is showing keeps repeated shakes from stacking alerts.
                if (!DialogUtils.isShowingDialog()) {
                    DialogUtils.alert(context, resources.getString(R.string.alert_feedback_title), null, buttons, ShakeFeedbackService.this);
                }
            }
        });

        shakeDetector.start(sensorManager);
    }

    @Override
    public void onClick(TextView view, int pos, int which) {
        // The alert is dismissed for either button before any capture happens.
        DialogUtils.dismissAlert();
        if (pos == 1) {
            Activity activity = (Activity)context;
            View mainView = activity.getWindow().getDecorView().getRootView();
            // The drawing cache must be on for getDrawingCache to return the rendered window; the
            // bitmap is taken before the cache is switched off again.
            mainView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(mainView.getDrawingCache());
            mainView.setDrawingCacheEnabled(false);

            ScreenShootTask task = new ScreenShootTask();
            // Runs on the thread pool executor, so the task does not queue behind other AsyncTasks
            // on the default serial executor.
            task.executeOnExecutor(ScreenShootTask.THREAD_POOL_EXECUTOR, bitmap);
        }
    }

    public void stop() {
        shakeDetector.stop();
    }

    private class ScreenShootTask extends AsyncTask<Bitmap, Void, Void> {
        private String mPath;
        public ScreenShootTask(){
            // The path is fixed, so each screenshot overwrites the previous one.
            mPath = Environment.getExternalStorageDirectory().toString() + "/" + "shine/" +"screenshoot.jpg";
        }
        @Override
        protected Void doInBackground(Bitmap... params) {
            File file = new File(mPath);
            // Creates the folder if needed; the result is not checked, and a failure shows up as
            // an exception caught below.
            file.getParentFile().mkdirs();
            // Stays false when writing fails, and the email is then still offered, only without an
            // attachment.
            boolean saved = false;
            try {
                OutputStream fout = new FileOutputStream(file);
                // JPEG at quality 90 out of 100.
                params[0].compress(Bitmap.CompressFormat.JPEG, 90, fout);
                fout.flush();
                fout.close();
                saved = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("vnd.android.cursor.dir/email");

            // Fixed list of four recipients passed as EXTRA_EMAIL.
            String[] emails = new String[4];
            emails[0] = "bugs@feedback.example";
            emails[1] = "ux@feedback.example";
            emails[2] = "tester@feedback.example";
            emails[3] = "sw-android@feedback.example";

            email.putExtra(Intent.EXTRA_EMAIL, emails);
            if (saved) {
                // Attaches the saved image through a file URI built from the same path that was
                // written.
                email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mPath));
            }
            email.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.feedback_subject));
            email.putExtra(Intent.EXTRA_TEXT, buildDetailInfo());
            context.startActivity(Intent.createChooser(email, context.getResources().getString(R.string.send_email)));

            return null;
        }
    }

    /**
     * Returns a block that starts with a separator line, for appending to the email body. When
     * there is no current user, the email and user id fields are empty strings. The seven values
     * fill the %s slots in order: email, user id, manufacturer, Android version, model, app
     * version and the fixed server-type label.
     */
    public static String buildDetailInfo() {
        // Get user account info.
        UserX currentUser = UserX.getCurrentUser();
        String emailString = currentUser == null ? "" : currentUser.getEmail();
        String userIdString = currentUser == null ? "" : currentUser.getUserId();
        String serverTypeString = "PRODUCTION SERVER";

        String infoFormat = "\n\n_____________\nEmail: %s\nUserID: %s\nDevice name: %s\nSystem name: Android\n" +
                "System version: %s\nModel: %s\nVer. %s\nServer type: %s";
        String detailInfo =
                String.format(infoFormat, emailString, userIdString, VersionCheckService.PHONE_MANUFACTURER,
                        VersionCheckService.ANDROID_VERSION, VersionCheckService.PHONE_MODEL, PrometheusConfig.appVersion, serverTypeString);
        return detailInfo;
    }
}
