/*
 * Plays Android, the browser and the download provider for the app under Robolectric. The
 * constructor sets up a mounted card with registered free space, the Downloads provider and the
 * content server. browse and dispatch start a job. run then loops until the app is quiet: it
 * drains the main looper, routes each started service or activity intent, answers the latest
 * dialog and destroys services that stopped themselves. mShown, mOtherIntents and rows() are read
 * afterwards to see what happened.
 */
package com.motorola.android.omadownload.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Downloads;
import android.widget.TextView;

import com.android.providers.downloads.DownloadProvider;
import com.motorola.android.omadownload.OMADownloadActivity;
import com.motorola.android.omadownload.OMADownloadService;
import com.motorola.android.omadownload.R;

import contentserver.OmaContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part of a run, as Android, the browser and the download provider would play it
 * under Robolectric: a device with a mounted card, the download-provider stand-in and a content
 * server; each service intent the app starts goes to one live instance of that service, each
 * activity it starts is built, and its dialogs are answered.
 */
public class OmaHost {
    public final Application mApp;
    public final OmaContentServer mServer;
    /** How DefaultConfirmDialog is answered: "ok", "cancel" or "back"; null leaves it showing. */
    public String mAnswer = "ok";
    /** What the dialogs showed, one line a dialog. */
    public final List<String> mShown = new ArrayList<String>();
    /** Intents the app started that go to other apps. */
    public final List<Intent> mOtherIntents = new ArrayList<Intent>();

    /**
     * One live controller per service class. An entry stays until stopServices finds that the
     * service stopped itself for its latest start, so run counts the app as busy while any entry
     * remains.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> mServices =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    /**
     * The last startId handed to each service class. It is reset to 0 when a new instance is
     * built, so the first delivery gets 1, the next 2, and so on.
     */
    private final Map<Class<?>, Integer> mLastStartIds = new HashMap<Class<?>, Integer>();
    /**
     * The latest controller per activity class. Building a new instance replaces the entry and
     * entries are never removed, so run checks only the newest instance of each class.
     */
    private final Map<Class<?>, ActivityController<? extends Activity>> mActivities =
            new HashMap<Class<?>, ActivityController<? extends Activity>>();
    /**
     * The showing dialog already answered, so the same dialog is not answered again in a later
     * round. It is cleared once no dialog shows, so a managed dialog shown again as the same
     * object is answered anew.
     */
    private Dialog mAnswered;

    /** The device, with the content server on 127.0.0.1 at port serving folder. */
    public OmaHost(File folder, int port) throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Free space is registered for both the card root and the download folder, so a space
        // check on either path finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(getDownloadFolder(), 100000, 50000, 50000);
        // Binds DownloadProvider to the "downloads" authority, so the content resolver sends
        // Downloads URIs, such as those dispatch and rows use, to it.
        Robolectric.setupContentProvider(DownloadProvider.class, "downloads");
        mServer = new OmaContentServer(port, folder);
    }

    public File getDownloadFolder() {
        return new File(Environment.getExternalStorageDirectory(), "download");
    }

    /** The browser opens a local file of the given type. */
    public void browse(File file, String type) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(file), type);
        Robolectric.buildActivity(OMADownloadActivity.class, view).setup();
    }

    /** The download provider takes an indirect download of url and dispatches it; returns its id. */
    public long dispatch(String url, String type) {
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_URI, url);
        values.put(Downloads.Impl.COLUMN_MIME_TYPE, type);
        values.put("indirectdownload", 1);
        // The new row's id is the last path segment of the URI that insert returns.
        long id = ContentUris.parseId(mApp.getContentResolver().insert(
                Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values));
        dispatch(id);
        return id;
    }

    /** The download provider dispatches its row id to the app. */
    public void dispatch(long id) {
        Intent intent = new Intent("com.android.providers.downloads.action.Dispatch");
        // An explicit component, so deliverIntents routes it without asking the package manager.
        intent.setClass(mApp, OMADownloadService.class);
        intent.putExtra("_id", id);
        // Under Robolectric this only queues the intent; the service receives it when run calls
        // deliverIntents.
        mApp.startService(intent);
    }

    /**
     * Plays the system until the app's services have all stopped and its activities finished, or
     * until timeoutMillis pass; returns whether the app's work ended.
     */
    public boolean run(long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Consecutive rounds in which nothing was busy. It resets to 0 on any busy round, so true
        // needs six quiet rounds in a row, at least 60 ms of sleeps, which gives other threads
        // time to post more work.
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            // Due main-looper tasks run first, so intents they start and dialogs they show are
            // handled in this same round.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = deliverIntents();
            answerDialog();
            stopServices();
            // A live service keeps the round busy even when no intent was delivered.
            busy |= !mServices.isEmpty();
            for (ActivityController<? extends Activity> activity : mActivities.values()) {
                busy |= !activity.get().isFinishing();
            }
            quiet = busy ? 0 : quiet + 1;
            if (quiet > 5) {
                return true;
            }
            // Lets threads other than this one make progress between rounds.
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Drains the started-service queue, then the started-activity queue. It returns true if either
     * queue held anything, which keeps run's quiet count at 0.
     */
    private boolean deliverIntents() throws Exception {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            delivered = true;
            ComponentName component = intent.getComponent();
            if (component == null) {
                // An implicit service intent is resolved through the package manager. With no
                // match, the component stays null and the intent is recorded as going to another
                // app.
                ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
                component = info == null ? null : new ComponentName(
                        info.serviceInfo.packageName, info.serviceInfo.name);
            }
            // Intents for other packages, or ones that resolve to nothing, are only recorded; they
            // never run.
            if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
                mOtherIntents.add(intent);
                continue;
            }
            Class<? extends Service> type = Class.forName(component.getClassName())
                    .asSubclass(Service.class);
            ServiceController<? extends Service> service = mServices.get(type);
            if (service == null) {
                // Only the first start of a class builds and creates an instance. Later starts
                // reuse it, as Android keeps one running instance per service.
                service = Robolectric.buildService(type, intent).create();
                mServices.put(type, service);
                mLastStartIds.put(type, 0);
            }
            // The first intent for a class gets startId 1 and a second gets 2. stopServices then
            // needs the service's stopSelf id to be 2 before it destroys it.
            int startId = mLastStartIds.get(type) + 1;
            mLastStartIds.put(type, startId);
            service.get().onStartCommand(intent, 0, startId);
        }
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            delivered = true;
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
                mOtherIntents.add(intent);
                continue;
            }
            Class<? extends Activity> type = Class.forName(component.getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> activity = mActivities.get(type);
            ActivityInfo info = mApp.getPackageManager().getActivityInfo(component, 0);
            // A live instance is reused through onNewIntent only when the activity is declared
            // singleTop. Otherwise a new instance is built and set up, and it replaces the map
            // entry.
            if (activity != null && !activity.get().isFinishing()
                    && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                activity.newIntent(intent);
            } else {
                mActivities.put(type, Robolectric.buildActivity(type, intent).setup());
            }
        }
        return delivered;
    }

    /**
     * Looks only at the latest dialog, so at most one dialog is answered per round of run.
     */
    private void answerDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            mAnswered = null;
            return;
        }
        if (dialog == mAnswered) {
            return;
        }
        AlertDialog alert = (AlertDialog) dialog;
        // A dialog without the filename view is treated as a message. Its text is recorded and its
        // positive button clicked whatever mAnswer says.
        if (dialog.findViewById(R.id.filename) == null) {
            mAnswered = dialog;
            mShown.add("Message: " + shadowOf(alert).getMessage());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return;
        }
        // With mAnswer null, the confirmation stays showing and mAnswered stays unset, so it is
        // answered in a later round once mAnswer is set.
        if (mAnswer == null) {
            return;
        }
        mAnswered = dialog;
        StringBuilder text = new StringBuilder("Confirm:");
        // This field order is the order the tests expect in each "Confirm:" line.
        for (int id : new int[] {R.id.filename, R.id.size, R.id.type, R.id.vendor,
                R.id.description}) {
            text.append(" [").append(((TextView) dialog.findViewById(id)).getText()).append("]");
        }
        mShown.add(text.toString());
        if ("back".equals(mAnswer)) {
            // "back" cancels the dialog as the back key would, so its cancel listener runs instead
            // of a button's click handler.
            dialog.cancel();
        } else {
            // Any answer other than "ok" or "back" clicks the negative button.
            alert.getButton("ok".equals(mAnswer) ? DialogInterface.BUTTON_POSITIVE
                    : DialogInterface.BUTTON_NEGATIVE).performClick();
        }
    }

    private void stopServices() {
        // Iterates over a copy of the keys because matching entries are removed inside the loop.
        for (Class<?> type : new ArrayList<Class<?>>(mServices.keySet())) {
            ServiceController<? extends Service> service = mServices.get(type);
            // A service that stopped itself for an earlier startId is kept, because a later start
            // was delivered to it after that.
            if (shadowOf(service.get()).isStoppedBySelf()
                    && shadowOf(service.get()).getStopSelfId() == mLastStartIds.get(type)) {
                service.destroy();
                mServices.remove(type);
            }
        }
    }

    /** Each Downloads row's id, status and _data. */
    public List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // A null projection returns every column. The cursor is closed once all rows have been
        // read.
        Cursor c = mApp.getContentResolver().query(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI,
                null, null, null, null);
        while (c.moveToNext()) {
            rows.add("_id=" + c.getLong(c.getColumnIndexOrThrow(Downloads.Impl._ID))
                    + " status=" + c.getInt(c.getColumnIndexOrThrow(Downloads.Impl.COLUMN_STATUS))
                    + " _data=" + c.getString(c.getColumnIndexOrThrow(Downloads.Impl._DATA)));
        }
        c.close();
        return rows;
    }
}
