package de.cyvidex.pc.epaper.android.uni;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.settings.SettingsDialogFragment;
import de.velbefen.epaper.android.base.task.AbstractDocumentDownloadJsonAsyncTask;
import de.velbefen.epaper.android.base.util.BackendTask;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.IntentUtil;

import standin.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as Android would: the backend stand-in on the port the app's backend URL
 * resources name, the launcher activity from the manifest, and the services the app starts.
 */
public final class Host {

    private static BackendStandIn backend;
    private static int serviceStartId;

    private Host() {
    }

    /**
     * The backend stand-in on the port the app's backend URL resources name; the JVM's proxy points the
     * widget feed's host at it. Tests that run in another Robolectric sandbox (another class loader) have
     * their own Host: the last to ask stops the other's stand-in, which holds the port, and starts its own.
     */
    public static synchronized BackendStandIn backend() throws Exception {
        String key = BackendStandIn.class.getName();
        if (backend == null || System.getProperties().get(key) != backend) {
            Object other = System.getProperties().get(key);
            if (other != null) {
                other.getClass().getMethod("stop").invoke(other);
            }
            backend = BackendStandIn.start(BackendStandIn.DEFAULT_PORT, Paths.get("stubs/backend/data"));
            System.getProperties().put(key, backend);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
        }
        return backend;
    }

    /** Starts the manifest's MAIN/LAUNCHER activity. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, main).setup();
    }

    /**
     * Runs the main looper and the services the app starts until nothing has happened for half a second
     * and no background thread of the app is running (background tasks post their results to the main
     * looper), or thirty seconds have passed.
     */
    public static void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 30000;
        while (System.currentTimeMillis() < deadline) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() | runStartedServices() | threadsRunning()
                    | appTaskRunning();
            shadowOf(Looper.getMainLooper()).idle();
            long now = System.currentTimeMillis();
            if (busy) {
                quietSince = now;
            } else if (now - quietSince > 500) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** Whether a thread of the app's sandbox other than this one and the stand-in's dispatcher is running. */
    private static boolean threadsRunning() {
        Thread[] threads = new Thread[Thread.currentThread().getThreadGroup().activeCount() + 8];
        int count = Thread.currentThread().getThreadGroup().enumerate(threads);
        for (int i = 0; i < count; i++) {
            Thread.State state = threads[i].getState();
            if (threads[i] != Thread.currentThread() && !threads[i].getName().equals("HTTP-Dispatcher")
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether an AsyncTask thread is inside the app's code, waiting there too (for another task's login, say);
     * the pool also holds library threads that wait for good.
     */
    private static boolean appTaskRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().startsWith("AsyncTask")) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("de.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean runStartedServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        boolean ran = false;
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // another app's service (Play services' advertising id), which is not on this device
            }
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, intent).create().startCommand(0, ++serviceStartId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ran = true;
        }
        return ran;
    }

    /**
     * Buys issue ISSUEID for this device at the stand-in and downloads it through the app's own download
     * service, with 1 GB free on every path; returns the issue's document row.
     */
    public static Document downloadIssue(long issueId, Cfg.DownloadVariant variant) throws Exception {
        backend().addPurchase(AppContext.getDeviceUid(), issueId);
        final List<Document> found = new ArrayList<>();
        new AbstractDocumentDownloadJsonAsyncTask(AppContext.modConfig().getBackendTask()
                .getUrl(BackendTask.Url.SHOP_ONE_ISSUE, issueId)) {
            @Override
            public void onSuccess(List<Document> documents) {
                found.addAll(documents);
            }
        }.executeOnCurrentThread();
        ShadowStatFs.registerStats("/", 262144, 262144, 262144);
        IntentUtil.startDownloadService(RuntimeEnvironment.getApplication(), found.get(0), variant, false);
        settle();
        return AppContext.documentDao().findByRemoteId(issueId);
    }

    /** The window of the dialog fragment that the activity shows under TAG. */
    public static View dialog(FragmentActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** Opens the settings from the activity's menu; returns the settings dialog's window. */
    public static View openSettings(FragmentActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.settings);
        settle();
        return dialog(activity, SettingsDialogFragment.TAG);
    }

    /** Draws a window's view tree as it is laid out into target/screens/NAME.png. */
    public static File screenshot(View root, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
