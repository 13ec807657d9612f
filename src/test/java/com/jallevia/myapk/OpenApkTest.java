/*
 * These tests exercise MiniActivity, the screen reached by an ACTION_VIEW intent for an APK. The
 * screen asks for storage write permission, then finishes and hands a ProfileEntry to
 * DetailActivity. A file URI is passed by its path, while content URIs are first copied under the
 * external cache's tmp_content folder. SharedFiles answers the size query, and each file's bytes
 * come from a stream registered on the shadow resolver. A reported size over 100 MB stops the copy
 * and shows a hint with an OK button instead. Unreadable URIs end in the invalid-APK toast, and a
 * refused permission closes the screen.
 */
package com.jallevia.myapk;

import static com.jallevia.myapk.ApksTabTest.copy;
import static com.jallevia.myapk.ApksTabTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;

import com.bluefile.yun.R;
import com.jallevia.app.myapk.screen.DetailActivity;
import com.jallevia.app.myapk.screen.MiniActivity;
import com.jallevia.myapk.appinfo.ProfileEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

/** Opening an APK file from another app (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class OpenApkTest {
    /**
     * JUnit builds a new test instance for each test, and Robolectric a new application, so this
     * field never carries state between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fileUriOfApkOpensDetailInMode10OnceStorageIsGranted() throws Exception {
        File apk = copy("alpha.apk", Environment.getExternalStorageDirectory(), "alpha.apk");
        // Registers an installed com.example.alpha at version code 2, so the install state
        // asserted below is computed with that package already present.
        PackageInfo older = new PackageInfo();
        older.packageName = "com.example.alpha";
        older.versionCode = 2;
        shadowOf(app.getPackageManager()).installPackage(older);

        MiniActivity screen = open(Uri.fromFile(apk));
        // The request was made during setup, before any result exists. Its code is reused below so
        // the screen matches its own request.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting in the shadow does not call the screen back, so the test delivers the grant
        // itself, as the system would after the dialog.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        ProfileEntry entry = detailOpenedBy(screen);
        assertEquals(10, entry.getMode());
        assertEquals(apk.getPath(), entry.getSubtitle());
        assertEquals(500, entry.getInstallState());
    }

    @Test
    public void unreadableUriShowsInvalidToastAndDeniedPermissionCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No provider or stream is registered for this authority in this test, so the screen
        // cannot read the file. It finishes with the invalid toast and starts nothing.
        MiniActivity screen = open(Uri.parse("content://com.example.nobody/files/x.apk"));
        waitFor(screen::isFinishing);
        assertEquals(app.getString(R.string.msg_apk_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MiniActivity denied = open(Uri.parse("content://com.example.nobody/files/x.apk"));
        // Request code 110 is passed as is. With the permission refused, the screen must already
        // be finishing when the call returns, with no waiting.
        denied.onRequestPermissionsResult(110, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
    }

    @Test
    public void contentIsCopiedToCacheUpTo100MbElseTheHintShows() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // SharedFiles answers the size query for this authority, while the bytes come from the
        // stream registered just below.
        Robolectric.setupContentProvider(SharedFiles.class, "com.example.files");
        File shared = copy("alpha.apk", app.getCacheDir(), "shared.apk");
        // The first pass reports the real file length, which is far under the limit, so the copy
        // runs.
        SharedFiles.size = shared.length();
        Uri uri = Uri.parse("content://com.example.files/shared/alpha.apk");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(shared));

        ProfileEntry entry = detailOpenedBy(open(uri));
        assertTrue(entry.getSubtitle().startsWith(app.getExternalCacheDir() + "/tmp_content/"));
        // The entry's subtitle points to the cached copy, and its note keeps the original content
        // URI.
        assertEquals(uri.toString(), entry.getNote());

        // The size becomes 100 × 1024 × 1024 + 1 = 104,857,601 bytes, one byte over 104,857,600.
        // Only the reported size changes, so the hint comes from the size query alone.
        SharedFiles.size = 100L * 1024 * 1024 + 1;
        MiniActivity big = open(uri);
        waitFor(() -> big.findViewById(R.id.btnOk).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, big.findViewById(R.id.tvHint).getVisibility());
        big.findViewById(R.id.btnOk).performClick();
        assertTrue(big.isFinishing());
    }

    @Test
    public void apkSharedFromDownloadsOrAFolderWithBracketsIsCopiedAndOpened() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File shared = copy("alpha.apk", app.getCacheDir(), "shared.apk");
        SharedFiles.size = shared.length();
        // The downloads documents provider is set up both as a running provider and in the package
        // manager with the PROVIDER_INTERFACE filter. This lets the platform's document-URI check
        // recognise the URI built below.
        ProviderInfo downloads = new ProviderInfo();
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = SharedFiles.class.getName();
        Robolectric.setupContentProvider(SharedFiles.class, downloads.authority);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(downloads.packageName, downloads.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Robolectric.setupContentProvider(SharedFiles.class, "com.example.files");

        // The two URIs are a document URI whose id is "msf:12" and a plain path with "(1)" in a
        // folder name; each must be copied and opened.
        for (Uri uri : new Uri[] {DocumentsContract.buildDocumentUri(downloads.authority, "msf:12"),
                Uri.parse("content://com.example.files/shared(1)/alpha.apk")}) {
            shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(shared));
            // The URI string is the assertion message, so a failure names which of the two cases
            // broke.
            assertTrue(uri.toString(), detailOpenedBy(open(uri)).getSubtitle().startsWith(app.getExternalCacheDir() + "/tmp_content/"));
        }
    }

    /** Another app's file, with the size a file manager reports; its stream is registered per test. */
    public static class SharedFiles extends ContentProvider {
        /**
         * This value is static, so every provider instance reports it. Each test that opens a
         * content URI sets it before opening.
         */
        static long size;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Only a projection whose first column is "_size" gets an answer: one row holding
            // size. Any other query gets null.
            if (!"_size".equals(columns[0])) return null;
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {size});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private MiniActivity open(Uri uri) {
        // setup drives the activity through create, start and resume, so the permission request
        // and any work started in those steps have begun when this returns.
        return Robolectric.buildActivity(MiniActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
    }

    /**
     * This is the common end of a successful open. It waits for the screen to finish, checks that
     * the next started activity is DetailActivity, and returns the ProfileEntry parcel from its
     * extra, or null if the extra is absent.
     */
    private ProfileEntry detailOpenedBy(MiniActivity screen) {
        waitFor(screen::isFinishing);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        return detail.getParcelableExtra("com.jallevia.myapk.fwa.intent.app_data_temp");
    }
}
