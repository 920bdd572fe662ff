/*
 * Drives MainActivity through Robolectric by finding views by their visible text, clicking them
 * and answering its dialogs. Each test starts from a fixed device with four installed packages,
 * emulated storage and all-files access turned off. Other Settings screens answer with chosen
 * result codes. The settle helper lets each step see finished background work: it drains the main
 * looper, waits on the activity's private worker executor, then drains the looper again.
 * Assertions check row order, the intents the activity starts, its fallback order, and the report
 * and status text.
 */
package online.lanviria.cachedoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowActivity shadow;

    @Before public void start() throws Exception {
        // 1,000,000 blocks of 4096 bytes in all, 300,000 of them free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 300000, 300000);
        ShadowEnvironment.addExternalDir("sdcard");
        install("com.zeta", "Zeta", 0);
        install("com.alpha", "alpha", 0);
        // Mail is a plain system app, so the default user view hides it.
        install("com.mail", "Mail", ApplicationInfo.FLAG_SYSTEM);
        // Maps is an updated system app, and the tests expect it in the user view.
        install("com.maps", "Maps", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
        // The device starts without all-files access.
        filesAccess(AppOpsManager.MODE_ERRORED);
        settle();
    }

    private void install(String id, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = id;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = id;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs what the main thread has queued, waits for the worker, then runs what it posted. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The field is read by reflection on each call, so this helper fails if MainActivity
        // renames or retypes worker.
        Field worker = MainActivity.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(activity)).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Returns the first match or null. Callers that click or cast the result fail with a
        // NullPointerException when the text is absent.
        return found.isEmpty() ? null : found.get(0);
    }

    private void click(String text) throws Exception {
        find(text).performClick();
        settle();
    }

    private String textOf(String part) {
        return ((TextView) find(part)).getText().toString();
    }

    /** The labels of the app rows, top to bottom. */
    private List<String> rows() {
        // Each row is found by its "›" arrow. The arrow's parent holds a group at index 1 whose
        // first child is the label, so any change to the row layout breaks this lookup.
        ArrayList<View> arrows = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(arrows, "›", View.FIND_VIEWS_WITH_TEXT);
        List<String> labels = new ArrayList<>();
        for (View arrow : arrows) {
            ViewGroup names = (ViewGroup) ((ViewGroup) arrow.getParent()).getChildAt(1);
            labels.add(((TextView) names.getChildAt(0)).getText().toString());
        }
        return labels;
    }

    /** Clicks the row that holds the app's label and runs its dialog. */
    private void openRow(String label) throws Exception {
        ((View) find(label).getParent().getParent()).performClick();
        settle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private void answer(int button) throws Exception {
        dialog().getButton(button).performClick();
        settle();
    }

    /** Starts a cleaning session and confirms it. */
    private void clean() throws Exception {
        click("CLEAN DEVICE");
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    private void filesAccess(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), mode);
    }

    /** Lets the device resolve only the given Settings screens; every other start fails. */
    private void deviceHas(String... actions) {
        // With checkActivities on, starting an intent that nothing resolves throws instead of
        // being recorded. Resolve entries added by earlier calls in the same test stay registered.
        shadowOf(activity.getApplication()).checkActivities(true);
        for (String action : actions) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.android.settings";
            info.activityInfo.name = action;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
    }

    /**
     * Takes the next startActivityForResult and feeds the given result code back to the activity.
     * The looper is then drained so its handling has run.
     */
    private Intent answerStartedScreen(int result) {
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, result, null);
        shadowOf(Looper.getMainLooper()).idle();
        return started.intent;
    }

    @Test public void startShowsStorageAndLogo() {
        // The sizes come from the stats registered in start: 1.1 GB free out of 3.8 GB.
        assertEquals("1.1 GB free  /  3.8 GB", textOf("GB free"));
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The logo is the first child of the first child of the content view's root.
        ImageView logo = (ImageView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.cache_doctor_brand, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test public void listsAppsSortedAndTogglesSystemApps() throws Exception {
        // The app itself, "Cache Doctor", counts as an installed app, which gives five in all. The
        // expected order ignores case, so lowercase "alpha" comes first.
        assertEquals(Arrays.asList("alpha", "Cache Doctor", "Maps", "Zeta"), rows());
        assertEquals("4 shown  •  5 installed", textOf("shown"));
        assertTrue(find("Own cache supported") != null);

        click("SHOW SYSTEM");
        assertEquals(Arrays.asList("alpha", "Cache Doctor", "Mail", "Maps", "Zeta"), rows());
        assertEquals("5 shown  •  5 installed", textOf("shown"));
        click("USER APPS");
        assertEquals("4 shown  •  5 installed", textOf("shown"));
        assertTrue(find("SHOW SYSTEM") != null);
    }

    @Test public void appRowOpensItsSettingsAndTheReportListsIt() throws Exception {
        openRow("Zeta");
        assertEquals("Zeta", shadowOf(dialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.zeta", started.getDataString());
        assertTrue(textOf("Opened Zeta settings").startsWith("Opened Zeta settings."));
        click("VIEW CLEANING REPORT");
        assertTrue(message().contains("App Settings opened (not proof of cache clearing):\n• Zeta\n"));
    }

    @Test public void appSettingsFallBackToTheAppListThenToSettings() throws Exception {
        // Only general Settings resolves, so both the app's details screen and the app list must
        // fail before Settings opens.
        deviceHas(Settings.ACTION_SETTINGS);
        openRow("alpha");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SETTINGS, shadow.getNextStartedActivity().getAction());
        assertTrue(find("could not open that app directly. Find alpha in Apps.") != null);

        // Now the app list resolves as well as general Settings. The activity should choose the
        // list, and a null next intent proves it started nothing else.
        deviceHas(Settings.ACTION_APPLICATION_SETTINGS);
        openRow("Zeta");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test public void cleaningEmptiesOwnCachesAndReportsTheConfirmedSystemClean() throws Exception {
        File nested = new File(activity.getCacheDir(), "images");
        assertTrue(nested.mkdirs());
        assertTrue(new File(nested, "a.tmp").createNewFile());
        File external = activity.getExternalCacheDirs()[0];
        assertTrue(external.mkdirs() || external.isDirectory());
        assertTrue(new File(external, "b.tmp").createNewFile());
        // With access already granted, cleaning goes straight from the confirm dialog to the
        // system clear-cache screen.
        filesAccess(AppOpsManager.MODE_ALLOWED);

        clean();
        assertEquals(0, activity.getCacheDir().list().length);
        assertEquals(0, external.list().length);
        int dialogs = ShadowDialog.getShownDialogs().size();
        // While the system screen is still pending, a second click must not open a new dialog.
        click("CLEAN DEVICE");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        Intent started = answerStartedScreen(Activity.RESULT_OK);
        assertEquals(StorageManager.ACTION_CLEAR_APP_CACHE, started.getAction());
        String report = message();
        assertTrue(report.contains("Cache Doctor's own cache: CLEARED"));
        assertTrue(report.contains("Android external app caches: Android confirmed system external-app-cache clearing"));
        // The shadow stats do not change while cleaning, so free space is the same before and
        // after, and the change is +0.0 MB.
        assertTrue(report.contains("Free space before: 1.1 GB\nFree space after: 1.1 GB\n"
                + "Change (not proof of cleaning): +0.0 MB"));
        assertEquals("REPORT  •  System cleanup confirmed", textOf("REPORT  •"));
        assertTrue(find("✦  CLEAN DEVICE").isEnabled());
    }

    /**
     * Walks through four sessions: declining the permission dialog, cancelling it, cancelling the
     * permission screen, and granting access but cancelling the clear-cache screen.
     */
    @Test public void cleaningAsksForFilesAccessFirst() throws Exception {
        clean();
        assertEquals("ANDROID PERMISSION NEEDED", shadowOf(dialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(message().contains("System permission declined; no system clearing attempted"));
        assertEquals("REPORT  •  Own cache handled", textOf("REPORT  •"));

        clean();
        dialog().cancel();
        settle();
        assertTrue(message().contains("System permission declined; no system clearing attempted"));
        assertTrue(find("CLEAN DEVICE").isEnabled());

        clean();
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent permission = answerStartedScreen(Activity.RESULT_CANCELED);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, permission.getAction());
        assertEquals("package:" + activity.getPackageName(), permission.getDataString());
        assertTrue(message().contains("All-files-access not granted; system clearing not attempted"));

        clean();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Access is granted before the permission screen returns, so the activity goes on to start
        // the clear-cache screen, which is then cancelled.
        filesAccess(AppOpsManager.MODE_ALLOWED);
        answerStartedScreen(Activity.RESULT_OK);
        assertEquals(StorageManager.ACTION_CLEAR_APP_CACHE, answerStartedScreen(Activity.RESULT_CANCELED).getAction());
        assertTrue(message().contains("System cache confirmation cancelled"));
        assertEquals("REPORT  •  Own cache handled", textOf("REPORT  •"));
    }

    @Test public void systemDialogAnswersOtherThanOkAndMissingDialog() throws Exception {
        filesAccess(AppOpsManager.MODE_ALLOWED);
        clean();
        // 5 is neither RESULT_OK nor RESULT_CANCELED, so it tests the path for other result codes,
        // and the report quotes the code.
        answerStartedScreen(5);
        assertTrue(message().contains("Android did not confirm successful external-cache clearing (code 5)"));

        // With no actions, checkActivities leaves no resolvable screen, so the clear-cache intent
        // fails to start.
        deviceHas();
        clean();
        assertTrue(message().contains("Device firmware does not provide the system-cache dialog"));
        assertTrue(find("System action unavailable. Use individual app Settings.") != null);
    }

    @Test public void cleaningBelowAndroid11EndsAfterOwnCache() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 29 only while the session runs, and the finally block restores it
        // even if clean() throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            clean();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(message().contains("Android version below 11: system consent option unavailable"));
        assertTrue(find("Own app cache handled. Use app Settings for other caches.") != null);
        // Below Android 11 no system screen may be started for a result.
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test public void reportBeforeAnySessionShowsDefaults() throws Exception {
        click("VIEW CLEANING REPORT");
        String report = message();
        // The count of 5 includes the hidden system app Mail. Free-space lines appear only after a
        // session.
        assertTrue(report.startsWith("SESSION: No cleaning session yet\n\nCache Doctor's own cache: Not confirmed\n\n"
                + "Android external app caches: Not requested\n\nInstalled apps visible: 5\n"));
        assertFalse(report.contains("Free space"));
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(find("SHOW SYSTEM").isFocused());
    }

    @Test public void storageSettingsFallBackScreenByScreen() throws Exception {
        click("DEVICE STORAGE SETTINGS");
        // Without checkActivities every intent is recorded, so the first choice, the storage
        // manager screen, is what gets started.
        assertEquals(StorageManager.ACTION_MANAGE_STORAGE, shadow.getNextStartedActivity().getAction());
        List<String> fallbacks = new ArrayList<>();
        for (String action : new String[] {Settings.ACTION_SETTINGS, Settings.ACTION_APPLICATION_SETTINGS,
                Settings.ACTION_INTERNAL_STORAGE_SETTINGS}) {
            // Registrations add up over the rounds, so each round the new action wins over those
            // already resolvable. The expected list thus means internal storage is tried before
            // the app list, and the app list before general Settings.
            deviceHas(action);
            click("DEVICE STORAGE SETTINGS");
            fallbacks.add(shadow.getNextStartedActivity().getAction());
        }
        assertEquals(Arrays.asList(Settings.ACTION_SETTINGS, Settings.ACTION_APPLICATION_SETTINGS,
                Settings.ACTION_INTERNAL_STORAGE_SETTINGS), fallbacks);
    }

    @Test public void helpShowsHowItWorks() throws Exception {
        click("HELP");
        assertEquals("HOW CACHE DOCTOR WORKS", shadowOf(dialog()).getTitle().toString());
    }
}
