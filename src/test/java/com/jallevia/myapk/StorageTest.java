package com.jallevia.myapk;

import static com.jallevia.myapk.ApksTabTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.TextView;

import com.bluefile.yun.R;
import com.jallevia.app.myapk.screen.DetailActivity;
import com.jallevia.app.myapk.screen.MiniActivity;
import com.jallevia.myapk.appinfo.ProfileEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/** The storage helpers as the screens reach them: the detail screen's checksum and opening a shared APK. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checksumKeepsTheLeadingZerosOfSha256() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File apk = DetailScreenTest.copyApk("zero.apk");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        byte[] digest;
        int commentLength = bytes.length - 2;
        // A byte more of zip comment each time, until the SHA-256 starts with a zero nibble.
        do {
            bytes = Arrays.copyOf(bytes, bytes.length + 1);
            bytes[commentLength]++;
            digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        } while ((digest[0] & 0xf0) != 0);
        Files.write(apk.toPath(), bytes);

        DetailActivity screen = DetailScreenTest.open(DetailScreenTest.file(apk, 0));
        screen.findViewById(R.id.tv_checksum).performClick();
        DetailScreenTest.idle();
        String shown = ((TextView) screen.findViewById(R.id.tv_checksum_result)).getText().toString();
        assertTrue(shown, shown.endsWith("SHA-256\n" + String.format("%064x", new BigInteger(1, digest))));
    }

    @Test
    public void apkSharedFromDownloadsOrAFolderWithBracketsIsCopiedAndOpened() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] apk = Files.readAllBytes(DetailScreenTest.copyApk("shared.apk").toPath());
        ProviderInfo downloads = new ProviderInfo();
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = Downloads.class.getName();
        Robolectric.setupContentProvider(Downloads.class, downloads.authority);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(downloads.packageName, downloads.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Robolectric.setupContentProvider(Downloads.class, "com.example.files");
        Downloads.size = apk.length;

        for (Uri uri : new Uri[] {DocumentsContract.buildDocumentUri(downloads.authority, "msf:12"),
                Uri.parse("content://com.example.files/shared(1)/alpha.apk")}) {
            shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(apk));
            MiniActivity screen = Robolectric.buildActivity(MiniActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
            waitFor(screen::isFinishing);
            Intent detail = shadowOf(screen).getNextStartedActivity();
            assertNotNull(uri.toString(), detail);
            assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
            ProfileEntry entry = detail.getParcelableExtra("com.jallevia.myapk.fwa.intent.app_data_temp");
            assertTrue(entry.getSubtitle().startsWith(app.getExternalCacheDir() + "/tmp_content/"));
        }
    }

    /** A provider that knows only the size of what it serves, as the Downloads one does for such ids. */
    public static class Downloads extends ContentProvider {
        static long size;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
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
}
