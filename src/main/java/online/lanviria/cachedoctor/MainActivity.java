/*
 * Builds a full-screen, two-pane maintenance screen in code. The left pane shows free storage and
 * runs a cleaning session; the right pane lists installed apps, which are loaded on a single
 * background worker. A session deletes the activity's own cache directories on the worker. On
 * Android 11 and later it then goes through the all-files-access permission screen and the system
 * clear-app-cache dialog with startActivityForResult, and onActivityResult routes each request
 * code. Every branch that reaches an outcome calls finishSession, which re-enables the button,
 * re-reads free space and shows a report built from the shared session fields.
 */
package online.lanviria.cachedoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * These request codes tell the two startActivityForResult round-trips apart in
     * onActivityResult, so they must stay distinct from each other.
     */
    private static final int REQ_FILES_ACCESS = 701;
    private static final int REQ_SYSTEM_CACHE = 702;

    /**
     * Palette colours as packed ARGB ints; glowBackground and the list rows choose among them by
     * focus state and by whether a button is the accent button.
     */
    private static final int BG = Color.rgb(8, 12, 22);
    private static final int PANEL = Color.rgb(17, 24, 38);
    private static final int PANEL_HOVER = Color.rgb(30, 39, 53);
    private static final int TEXT = Color.rgb(241, 246, 255);
    private static final int MUTED = Color.rgb(165, 180, 202);
    private static final int GREEN = Color.rgb(164, 255, 32);
    private static final int PURPLE = Color.rgb(177, 84, 251);
    private static final int BORDER = Color.rgb(57, 78, 96);

    /**
     * Worker tasks post their results through this main-looper handler, so views and the installed
     * list are only changed on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With one thread, the app scan and the cache deletion never overlap; a cleaning task queued
     * while a scan is still running waits until the scan finishes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Replaced as a whole on the main thread after each scan; populateApps reads it and applies
     * the system-app filter.
     */
    private final List<InstalledApp> installed = new ArrayList<>();
    /**
     * Holds the labels of apps whose settings were opened in the current session, in order and
     * with duplicates kept; cleanOwnThenSystem empties it when a new session starts.
     */
    private final List<String> openedSettings = new ArrayList<>();

    private TextView freeSpace;
    private TextView appCount;
    private TextView filterButton;
    private TextView cleanButton;
    private TextView statusText;
    private TextView lastResult;
    private LinearLayout listContent;
    private View initialFocus;

    private boolean includeSystem = false;
    /**
     * working is true from cleanOwnThenSystem until finishSession, and startCleaning returns early
     * while it is set, so two sessions cannot overlap.
     */
    private boolean working = false;
    private boolean ownCleaned = false;
    private boolean systemCleared = false;
    /**
     * systemResult and lastRun are printed verbatim in the report, so their initial values are
     * what a report shows before any session has run.
     */
    private String systemResult = "Not requested";
    private String lastRun = "No cleaning session yet";
    /**
     * -1 means the free-space reading is unknown; showReport prints the before/after section only
     * when both values are 0 or greater.
     */
    private long beforeBytes = -1;
    private long afterBytes = -1;

    /**
     * buildScreen must run first, because updateStorage and scanApps write into views it creates;
     * scanApps uses appCount without a null check.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        buildScreen();
        updateStorage();
        scanApps();
    }

    @Override protected void onDestroy() {
        // Interrupts the worker. Scan and cleaning results that arrive after this are dropped by
        // the isFinishing/isDestroyed checks in scanApps and cleanOwnThenSystem.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Converts dp to pixels and rounds; for example, at density 2.0, dp(13) gives 26 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Negative values pass through unchanged, so -1 and -2 act as MATCH_PARENT and WRAP_CONTENT.
     * Zero stays 0 px, which weighted children rely on.
     */
    private LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width < 0 ? width : dp(width), height < 0 ? height : dp(height));
    }

    private void pad(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    /**
     * The size is in sp. Turning off font padding removes the extra space above and below the
     * glyphs, so the text sits tightly inside the fixed dp heights callers give these views.
     */
    private TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private LinearLayout row() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Corner radius and stroke width are in dp; a strokeDp of 0 or less draws no outline.
     */
    private GradientDrawable shape(int fill, int stroke, float radius, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (strokeDp > 0) drawable.setStroke(dp(strokeDp), stroke);
        return drawable;
    }

    /**
     * When focused, an accent button turns a lighter green with a purple outline, and a plain
     * button turns PANEL_HOVER with a green outline. The focused outline is 2 dp thick instead of
     * 1 dp.
     */
    private GradientDrawable glowBackground(boolean focused, boolean accent) {
        int fill = accent ? (focused ? Color.rgb(193, 255, 86) : GREEN)
                : (focused ? PANEL_HOVER : PANEL);
        int stroke = accent ? (focused ? PURPLE : GREEN) : (focused ? GREEN : BORDER);
        return shape(fill, stroke, 13, focused ? 2 : 1);
    }

    /**
     * The button is made focusable so a D-pad or remote can reach it. Its background is swapped on
     * each focus change, and the label doubles as the accessibility description.
     */
    private TextView action(String label, boolean accent, Runnable onSelect) {
        TextView button = text(label, 15, accent ? Color.rgb(6, 19, 8) : TEXT, true);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackground(glowBackground(false, accent));
        button.setOnFocusChangeListener((v, f) -> button.setBackground(glowBackground(f, accent)));
        button.setOnClickListener(v -> onSelect.run());
        button.setContentDescription(label);
        return button;
    }

    /**
     * Adds a 1 dp wide empty view as a vertical spacer of the given height in dp.
     */
    private void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), lp(1, height));
    }

    /**
     * Lays out a root column with a header row, a divider, a body row that takes the leftover
     * height, and a footer line. Views that later code updates are kept in fields: freeSpace,
     * cleanButton, statusText, lastResult, appCount, filterButton and listContent.
     */
    private void buildScreen() {
        LinearLayout root = column();
        root.setBackgroundColor(BG);
        pad(root, 28, 20, 28, 20);
        setContentView(root);

        LinearLayout header = row();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.cache_doctor_brand);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(logo, lp(70, 70));

        LinearLayout titles = column();
        pad(titles, 10, 0, 0, 0);
        titles.addView(text("CACHE DOCTOR", 25, TEXT, true), lp(-2, 31));
        titles.addView(text("UNDERGROUND DEVICE MAINTENANCE", 10, GREEN, true), lp(-2, 20));
        // The title column gets zero width and weight 1, so it fills whatever header width is left
        // between the 70 dp logo and the 112 dp help button.
        header.addView(titles, lp(0, -2));
        ((LinearLayout.LayoutParams) titles.getLayoutParams()).weight = 1;

        header.addView(action("?   HELP", false, this::showHelp), lp(112, 47));
        root.addView(header, lp(-1, 72));

        View divider = new View(this);
        divider.setBackgroundColor(Color.rgb(54, 68, 91));
        root.addView(divider, lp(-1, 1));
        gap(root, 14);

        LinearLayout body = row();
        body.setGravity(Gravity.TOP);
        // A height of 0 with weight 1 lets the body take all vertical space left after the header,
        // divider and footer.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        ScrollView leftScroll = new ScrollView(this);
        leftScroll.setFillViewport(true);
        leftScroll.setVerticalScrollBarEnabled(false);
        leftScroll.setBackground(shape(PANEL, BORDER, 18, 1));
        LinearLayout left = column();
        pad(left, 17, 10, 17, 10);
        leftScroll.addView(left);
        // Zero widths with weights 45 and 55 split the body width: the left pane gets 45 percent
        // minus its 13 dp right margin.
        LinearLayout.LayoutParams leftParams =
                new LinearLayout.LayoutParams(0, -1, 45);
        leftParams.rightMargin = dp(13);
        body.addView(leftScroll, leftParams);

        left.addView(text("ONE-TAP DEVICE MAINTENANCE", 10, PURPLE, true), lp(-1, 15));
        left.addView(text("KEEP IT CLEAN.", 24, TEXT, true), lp(-1, 30));
        TextView intro = text("Request Android's supported cache cleanup. Keep app logins and settings safe.",
                12, MUTED, false);
        intro.setMaxLines(2);
        left.addView(intro, lp(-1, 32));
        gap(left, 5);

        LinearLayout storage = row();
        pad(storage, 12, 9, 12, 9);
        storage.setBackground(shape(Color.rgb(10, 19, 29), BORDER, 12, 1));
        LinearLayout storageText = column();
        storageText.addView(text("DEVICE STORAGE", 11, GREEN, true), lp(-1, 17));
        freeSpace = text("Checking storage...", 17, TEXT, true);
        storageText.addView(freeSpace, lp(-1, 25));
        storage.addView(storageText, new LinearLayout.LayoutParams(0, -2, 1));
        left.addView(storage, lp(-1, 50));
        gap(left, 7);

        // The clean button is the first focused view, so a remote user lands on the main action.
        cleanButton = action("✦  CLEAN DEVICE", true, this::startCleaning);
        left.addView(cleanButton, lp(-1, 49));
        initialFocus = cleanButton;
        gap(left, 4);
        statusText = text("Ready. Android confirmation may be required.", 12, MUTED, false);
        statusText.setMaxLines(2);
        left.addView(statusText, lp(-1, 31));
        gap(left, 4);
        left.addView(action("VIEW CLEANING REPORT", false, this::showReport), lp(-1, 39));
        gap(left, 5);
        left.addView(action("DEVICE STORAGE SETTINGS", false, this::openStorageSettings), lp(-1, 34));
        gap(left, 6);
        lastResult = text("REPORT  •  No cleaning session yet", 10, MUTED, false);
        lastResult.setMaxLines(2);
        left.addView(lastResult, lp(-1, 24));

        LinearLayout right = column();
        right.setBackground(shape(PANEL, BORDER, 18, 1));
        pad(right, 14, 12, 14, 11);
        body.addView(right, new LinearLayout.LayoutParams(0, -1, 55));

        LinearLayout listHeader = row();
        LinearLayout listTitles = column();
        listTitles.addView(text("INSTALLED APPS", 20, TEXT, true), lp(-1, 26));
        appCount = text("Scanning device...", 11, MUTED, false);
        listTitles.addView(appCount, lp(-1, 18));
        listHeader.addView(listTitles, new LinearLayout.LayoutParams(0, -2, 1));
        filterButton = action("SHOW SYSTEM", false, this::toggleFilter);
        listHeader.addView(filterButton, lp(124, 40));
        right.addView(listHeader, lp(-1, 49));
        gap(right, 7);

        TextView hint = text("Select an app to open its Android settings and manually clear private cache.",
                11, MUTED, false);
        hint.setMaxLines(2);
        right.addView(hint, lp(-1, 36));
        gap(right, 5);

        ScrollView listScroll = new ScrollView(this);
        listScroll.setFillViewport(false);
        listScroll.setVerticalScrollBarEnabled(true);
        listScroll.setSmoothScrollingEnabled(true);
        listScroll.setClipToPadding(false);
        listContent = column();
        listScroll.addView(listContent);
        // The list scroller gets height 0 and weight 1, so it fills the right pane below the
        // header and hint and scrolls listContent as rows are added.
        right.addView(listScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        root.addView(text("App icons are read from this device  •  No login or playlist data is deleted",
                10, MUTED, false), lp(-1, 27));
        // Posting the request delays it until onCreate has returned and the content view is in
        // place, rather than asking for focus while the hierarchy is still being built.
        main.post(initialFocus::requestFocus);
    }

    /**
     * Reads available and total bytes of the data partition through StatFs. Any exception replaces
     * the text with a fallback message instead of failing the screen.
     */
    private void updateStorage() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            long free = stat.getAvailableBytes();
            long total = stat.getTotalBytes();
            if (freeSpace != null) freeSpace.setText(formatBytes(free) + " free  /  " + formatBytes(total));
        } catch (Exception ignored) {
            if (freeSpace != null) freeSpace.setText("Storage unavailable");
        }
    }

    /**
     * Returns -1 on any StatFs failure; formatBytes shows -1 as "Unknown", and showReport leaves
     * out the change section when it sees it.
     */
    private long getFreeBytes() {
        try {
            return new StatFs(Environment.getDataDirectory().getAbsolutePath()).getAvailableBytes();
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Divides by 2^30 and keeps one decimal with a dot separator; for example, 5368709120 bytes
     * becomes "5.0 GB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 0) return "Unknown";
        return String.format(Locale.US, "%.1f GB", bytes / 1073741824.0);
    }

    /**
     * Builds the app list on the worker. An app that throws while it is being read is skipped. A
     * failure of the whole query still posts whatever was collected, so the list is shown with an
     * updated count either way.
     */
    private void scanApps() {
        appCount.setText("Loading installed apps...");
        worker.execute(() -> {
            List<InstalledApp> loaded = new ArrayList<>();
            try {
                PackageManager pm = getPackageManager();
                for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                    try {
                        InstalledApp app = new InstalledApp();
                        app.packageId = info.packageName;
                        CharSequence label = pm.getApplicationLabel(info);
                        // A null label falls back to the package name, so the sort below always
                        // has a string to compare.
                        app.label = label == null ? info.packageName : label.toString();
                        app.icon = pm.getApplicationIcon(info);
                        // Updated system apps are listed with user apps
                        app.system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                                && (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
                        loaded.add(app);
                    } catch (Exception ignored) {
                    }
                }
                // Lower-casing with Locale.ROOT sorts "apple" before "Zoom" no matter the case and
                // independent of the device language. A failure here is caught and the unsorted
                // list is still posted.
                Collections.sort(loaded, Comparator.comparing(a -> a.label.toLowerCase(Locale.ROOT)));
            } catch (Exception ignored) {
            }
            main.post(() -> {
                // The result is dropped if the activity is going away, so no views of a finished
                // screen are touched.
                if (isFinishing() || isDestroyed()) return;
                installed.clear();
                installed.addAll(loaded);
                populateApps();
            });
        });
    }

    /**
     * The button names what the next press will do, so it reads "USER APPS" while system apps are
     * being shown.
     */
    private void toggleFilter() {
        includeSystem = !includeSystem;
        filterButton.setText(includeSystem ? "USER APPS" : "SHOW SYSTEM");
        populateApps();
    }

    /**
     * Removes all rows and rebuilds them from installed on every call, after a scan and after each
     * filter toggle.
     */
    private void populateApps() {
        if (listContent == null) return;
        listContent.removeAllViews();
        int shown = 0;
        for (InstalledApp source : installed) {
            // System apps are skipped unless the filter includes them; updated system apps were
            // already marked as non-system during the scan.
            if (!includeSystem && source.system) continue;
            shown++;
            LinearLayout item = row();
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setFocusable(true);
            item.setClickable(true);
            item.setBackground(shape(Color.rgb(12, 20, 34), BORDER, 11, 1));
            pad(item, 10, 6, 12, 6);

            ImageView icon = new ImageView(this);
            // A null icon falls back to the launcher mipmap, so every row shows an image.
            if (source.icon != null) icon.setImageDrawable(source.icon);
            else icon.setImageResource(R.mipmap.ic_launcher);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            item.addView(icon, lp(40, 40));

            LinearLayout names = column();
            pad(names, 10, 0, 4, 0);
            TextView name = text(source.label, 14, TEXT, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            names.addView(name, lp(-1, 20));
            // The row for this app's own package gets a different detail line, found by comparing
            // against getPackageName.
            String type = source.packageId.equals(getPackageName())
                    ? "Cache Doctor  •  Own cache supported" : "Manual: open app storage settings";
            TextView detail = text(type, 10, MUTED, false);
            detail.setSingleLine(true);
            names.addView(detail, lp(-1, 17));
            item.addView(names, new LinearLayout.LayoutParams(0, -2, 1));

            TextView open = text("›", 25, GREEN, true);
            open.setGravity(Gravity.CENTER);
            item.addView(open, lp(18, 38));
            // Repaints the row on focus using the same scheme as plain buttons: a hover fill and a
            // 2 dp green outline when focused.
            item.setOnFocusChangeListener((v, focused) -> item.setBackground(
                    shape(focused ? PANEL_HOVER : Color.rgb(12, 20, 34), focused ? GREEN : BORDER,
                            11, focused ? 2 : 1)));
            item.setOnClickListener(v -> openAppDialog(source));
            LinearLayout.LayoutParams params = lp(-1, 56);
            // The bottom margin spaces the 56 dp rows 7 dp apart inside the scroller.
            params.bottomMargin = dp(7);
            listContent.addView(item, params);
        }
        // The count covers hidden apps too; with 12 rows visible out of 40 loaded, it reads "12
        // shown  •  40 installed".
        appCount.setText(shown + " shown  •  " + installed.size() + " installed");
        // The empty message appears whenever no row is shown, including when the filter hides
        // every loaded app.
        if (shown == 0) {
            TextView empty = text("No accessible apps found. Device package visibility may be limited.",
                    13, MUTED, false);
            empty.setGravity(Gravity.CENTER);
            listContent.addView(empty, lp(-1, 90));
        }
    }

    /**
     * A confirmation step only; the settings page opens only from the positive button.
     */
    private void openAppDialog(InstalledApp app) {
        new AlertDialog.Builder(this)
                .setTitle(app.label)
                .setMessage("Open this app's Android information page, then choose Storage & cache → Clear cache.\n\n"
                        + "Do NOT select Clear storage or Clear data; those can erase logins and settings.\n\n"
                        + "Android does not tell Cache Doctor whether you pressed Clear cache in Settings.")
                .setPositiveButton("OPEN APP SETTINGS", (d, w) -> openAppSettings(app))
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * The label is recorded before any launch, so it appears in the report even when only a
     * fallback screen opened. The app-details page is tried first, then the application list, then
     * general settings, and the status line only reports whether the details page opened.
     */
    private void openAppSettings(InstalledApp app) {
        openedSettings.add(app.label);
        if (launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + app.packageId)))) {
            showStatus("Opened " + app.label + " settings. Manual cache action is not verifiable.");
        } else {
            if (!launch(new Intent(Settings.ACTION_APPLICATION_SETTINGS))) {
                launch(new Intent(Settings.ACTION_SETTINGS));
            }
            showStatus("Your device could not open that app directly. Find " + app.label + " in Apps.");
        }
    }

    /**
     * While a session is running, presses are ignored; otherwise the session itself starts only
     * from the CONTINUE button.
     */
    private void startCleaning() {
        if (working) return;
        new AlertDialog.Builder(this)
                .setTitle("CLEAN AVAILABLE CACHE")
                .setMessage("Cache Doctor will clear its own temporary cache, then request Android's "
                        + "system-managed EXTERNAL app-cache clearing if supported.\n\n"
                        + "Android may require special file access and will ask you to confirm. Other apps' "
                        + "PRIVATE caches cannot be cleared silently.\n\nNo app storage/data, logins, or playlists "
                        + "will be intentionally reset.")
                .setPositiveButton("CONTINUE", (d, w) -> cleanOwnThenSystem())
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Resets the session state and records the starting free space and time on the main thread,
     * then deletes cache contents on the worker. The result is posted back before moving on to the
     * system step or ending the session.
     */
    private void cleanOwnThenSystem() {
        working = true;
        cleanButton.setText("PREPARING...");
        cleanButton.setEnabled(false);
        ownCleaned = false;
        systemCleared = false;
        systemResult = "Not started";
        openedSettings.clear();
        beforeBytes = getFreeBytes();
        // Locale.US keeps English month names and AM/PM markers whatever the device language.
        lastRun = new SimpleDateFormat("MMM d, yyyy  •  h:mm a", Locale.US).format(new Date());
        showStatus("Clearing Cache Doctor's own temporary cache...");
        worker.execute(() -> {
            boolean cleaned = deleteContents(getCacheDir());
            File[] external = getExternalCacheDirs();
            boolean externalClean = true;
            // The flag is AND-ed over every external cache directory. Null entries in the array
            // count as success, because deleteContents returns true for null.
            if (external != null) for (File dir : external) externalClean &= deleteContents(dir);
            // Own cleaning counts as successful only if both the internal cache and every external
            // cache directory were fully emptied.
            boolean ownSuccess = cleaned && externalClean;
            main.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                ownCleaned = ownSuccess;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) requestSystemCache();
                else {
                    systemResult = "Android version below 11: system consent option unavailable";
                    finishSession("Own app cache handled. Use app Settings for other caches.");
                }
            });
        });
    }

    /**
     * Deletes everything inside the directory but keeps the directory itself. A null or
     * non-directory argument counts as success, while a listing that returns null counts as
     * failure. A failed delete marks the result false but does not stop the remaining children
     * from being processed.
     */
    private boolean deleteContents(File directory) {
        boolean success = true;
        if (directory == null || !directory.isDirectory()) return true;
        File[] children = directory.listFiles();
        if (children == null) return false;
        for (File child : children) {
            // Recursing first empties a subdirectory, because File.delete only removes a directory
            // once it has no contents.
            if (child.isDirectory()) success &= deleteContents(child);
            if (!child.delete()) success = false;
        }
        return success;
    }

    /**
     * If all-files access is already granted, this goes straight to the system dialog; otherwise
     * it explains the permission and lets the user choose.
     */
    private void requestSystemCache() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            systemResult = "Unsupported on this Android version";
            finishSession("Use individual app Settings for private caches.");
            return;
        }
        if (Environment.isExternalStorageManager()) {
            launchSystemCacheDialog();
            return;
        }
        // NOT NOW calls cancel, which fires the cancel listener, so every way of declining reaches
        // finishSession through that one listener.
        new AlertDialog.Builder(this)
                .setTitle("ANDROID PERMISSION NEEDED")
                .setMessage("Android requires the special 'Allow access to manage all files' permission before "
                        + "Cache Doctor can request the SYSTEM external-app-cache dialog.\n\n"
                        + "This is broad file access. You can decline and use app-by-app Settings instead. "
                        + "Cache Doctor does not scan or upload your files.")
                .setPositiveButton("OPEN PERMISSION", (d, w) -> openFilesPermission())
                .setNegativeButton("NOT NOW", (d, w) -> d.cancel())
                // The back key and a tap outside decline too, so the session still ends.
                .setOnCancelListener(d -> {
                    systemResult = "System permission declined; no system clearing attempted";
                    finishSession("Own cache handled. App-by-app settings remain available.");
                })
                .show();
    }

    /**
     * Tries the app-specific permission page first, then the general list. Both are started for
     * result under REQ_FILES_ACCESS, so onActivityResult checks the grant when the user returns.
     * If both launches throw, the session ends here.
     */
    private void openFilesPermission() {
        try {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQ_FILES_ACCESS);
        } catch (Exception ignored) {
            try {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQ_FILES_ACCESS);
            } catch (Exception e) {
                systemResult = "Device cannot open all-files-access Settings";
                finishSession("Use individual app Settings; system option unavailable.");
            }
        }
    }

    /**
     * Each kind of failure sets its own systemResult text, and every failure path ends the
     * session. On success the session stays open until onActivityResult receives REQ_SYSTEM_CACHE.
     */
    private void launchSystemCacheDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            systemResult = "Unsupported Android version";
            finishSession("Use individual app Settings.");
            return;
        }
        try {
            startActivityForResult(new Intent(StorageManager.ACTION_CLEAR_APP_CACHE), REQ_SYSTEM_CACHE);
            showStatus("Waiting for Android's cache-clearing confirmation...");
        } catch (SecurityException e) {
            systemResult = "Android denied the system-cache permission";
            finishSession("System action blocked. Use individual app Settings.");
        } catch (ActivityNotFoundException e) {
            systemResult = "Device firmware does not provide the system-cache dialog";
            finishSession("System action unavailable. Use individual app Settings.");
        } catch (Exception e) {
            // Only the simple class name is recorded, for example "IllegalStateException", not the
            // exception message.
            systemResult = "System cache dialog failed: " + e.getClass().getSimpleName();
            finishSession("System dialog unavailable. Use app-by-app Settings.");
        }
    }

    /**
     * Request codes other than the two known ones are ignored.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQ_FILES_ACCESS) {
            // For the permission screen the result code is not used. The grant is checked again
            // directly, because returning from settings does not report whether access was
            // switched on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) launchSystemCacheDialog();
            else {
                systemResult = "All-files-access not granted; system clearing not attempted";
                finishSession("Permission not granted. Private caches need manual Settings.");
            }
        } else if (request == REQ_SYSTEM_CACHE) {
            // Only RESULT_OK sets systemCleared. Any code other than OK or CANCELED is reported
            // with its number, for example "(code 2)".
            if (result == Activity.RESULT_OK) {
                systemCleared = true;
                systemResult = "Android confirmed system external-app-cache clearing";
                finishSession("Android confirmed external-cache cleaning. Private caches unverified.");
            } else if (result == Activity.RESULT_CANCELED) {
                systemResult = "System cache confirmation cancelled";
                finishSession("System cleaning cancelled. Private caches unchanged/unverified.");
            } else {
                systemResult = "Android did not confirm successful external-cache clearing (code " + result + ")";
                finishSession("System did not report success. Manual clearing is available.");
            }
        }
    }

    /**
     * Resets the button, captures afterBytes, and refreshes the storage line. The summary prefers
     * "System cleanup confirmed" over "Own cache handled", and falls back to "Incomplete" when
     * neither flag is set. It then shows the status message and the report.
     */
    private void finishSession(String message) {
        working = false;
        cleanButton.setText("✦  CLEAN DEVICE");
        cleanButton.setEnabled(true);
        afterBytes = getFreeBytes();
        updateStorage();
        lastResult.setText("REPORT  •  " + (systemCleared ? "System cleanup confirmed"
                : ownCleaned ? "Own cache handled" : "Incomplete"));
        showStatus(message);
        showReport();
    }

    /**
     * Also opened from its own button at any time, so it reads the session fields as they
     * currently stand, including the defaults before the first session.
     */
    private void showReport() {
        StringBuilder report = new StringBuilder();
        report.append("SESSION: ").append(lastRun).append("\n\n");
        report.append("Cache Doctor's own cache: ")
                .append(ownCleaned ? "CLEARED" : "Not confirmed").append("\n\n");
        report.append("Android external app caches: ").append(systemResult).append("\n\n");
        report.append("Installed apps visible: ").append(installed.size()).append("\n");
        report.append("Other apps' private caches: NOT VERIFIED / NOT AUTOMATICALLY CLEARED\n\n");
        if (beforeBytes >= 0 && afterBytes >= 0) {
            report.append("Free space before: ").append(formatBytes(beforeBytes)).append("\n");
            report.append("Free space after: ").append(formatBytes(afterBytes)).append("\n");
            // The change is measured in MiB. For example, before 2000000000 and after 2104857600
            // gives 104857600 / 1048576 = 100.0, shown as "+100.0 MB"; the %+ format writes a
            // minus sign when free space shrank.
            double mb = (afterBytes - beforeBytes) / 1048576.0;
            report.append("Change (not proof of cleaning): ")
                    .append(String.format(Locale.US, "%+.1f MB", mb)).append("\n\n");
        }
        if (!openedSettings.isEmpty()) {
            report.append("App Settings opened (not proof of cache clearing):\n");
            for (String name : openedSettings) report.append("• ").append(name).append("\n");
        }
        new AlertDialog.Builder(this)
                .setTitle("CACHE DOCTOR • REPORT")
                .setMessage(report.toString())
                .setPositiveButton("DONE", null)
                .setNeutralButton("APP LIST", (d, w) -> filterButton.requestFocus())
                .show();
    }

    /**
     * Tries each settings screen in turn and stops at the first one that launches; the
     * storage-management screen is only tried on Android 7.0 and later.
     */
    private void openStorageSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && launch(new Intent(StorageManager.ACTION_MANAGE_STORAGE))) return;
        if (launch(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS))) return;
        if (launch(new Intent(Settings.ACTION_APPLICATION_SETTINGS))) return;
        launch(new Intent(Settings.ACTION_SETTINGS));
    }

    /**
     * Turns any launch exception, such as ActivityNotFoundException, into false, so callers can
     * chain fallback intents.
     */
    private boolean launch(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The null check allows calls before buildScreen has created statusText.
     */
    private void showStatus(String message) {
        if (statusText != null) statusText.setText(message);
    }

    /**
     * A fixed text dialog with no side effects; its only button closes it.
     */
    private void showHelp() {
        new AlertDialog.Builder(this)
                .setTitle("HOW CACHE DOCTOR WORKS")
                .setMessage("CLEAN DEVICE\nClears Cache Doctor's own temporary cache and, on compatible Android 11+ devices, asks Android to clear supported external app caches. Your approval is required.\n\n"
                        + "INSTALLED APPS\nShows app names and actual icons found on your device. Press OK on any app to open Android's App Info page. Choose Storage & cache → Clear cache.\n\n"
                        + "LIMITATIONS\nOrdinary Android apps cannot silently clear every other app's private cache. Some Fire OS / Android TV builds may not provide the system dialog. The report does not invent per-app success statuses.\n\n"
                        + "NEVER use Clear data or Clear storage unless you intend to reset the app.")
                .setPositiveButton("GOT IT", null)
                .show();
    }

    /**
     * A mutable record filled on the worker during the scan. The icon may be null, and the system
     * flag controls whether populateApps hides the entry.
     */
    private static final class InstalledApp {
        String label;
        String packageId;
        Drawable icon;
        boolean system;
    }
}
