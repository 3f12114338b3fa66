/*
 * Runs VerifiedUpdate.install under Robolectric against a shadow package manager and checks the
 * integer it returns and the intent it starts. setUp writes a small file under the activity's
 * files directory, gives the installed package signers A and B, and registers archive info for
 * that file that matches the package, the expected version "1.4.2"/42 and those signers. Each test
 * then changes one input: the install permission, the archive info, the installed signers, the
 * file, the path form or the activity state.
 */
package nl.bratania.goldreign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class VerifiedUpdateTest {
    private static final String APP = "nl.bratania.goldreign";
    /**
     * Two signatures with different bytes, so the tests can tell them apart when comparing signer
     * sets.
     */
    private static final Signature A = new Signature(new byte[] {1, 2, 3});
    private static final Signature B = new Signature(new byte[] {4, 5, 6});

    private Activity activity;
    private ShadowPackageManager packages;
    private File apk;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        packages = shadowOf(activity.getPackageManager());
        // With the permission off, the first install call has to go to the settings screen rather
        // than the installer.
        packages.setCanRequestPackageInstalls(false); // not granted yet, as on a new install
        // The canonical form gives the exact path the relative and ".." variants below are
        // measured against.
        apk = new File(activity.getFilesDir().getCanonicalFile(), "gold-reign-update.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4, 0});
        // The signers of the installed package, which the archive's signers are compared with.
        packages.getInternalMutablePackageInfo(APP).signingInfo = signing(A, B);
        archive(APP, "1.4.2", 42, A, B);
    }

    private static SigningInfo signing(Signature... signers) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signers);
        return info;
    }

    /**
     * Replaces the archive info the shadow returns for the apk path, so each call changes what the
     * file appears to contain.
     */
    private void archive(String packageName, String version, long code, Signature... signers) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.setLongVersionCode(code);
        info.signingInfo = signing(signers);
        packages.setPackageArchiveInfo(apk.getPath(), info);
    }

    private int install() {
        return VerifiedUpdate.install(activity, apk.getPath(), "1.4.2", 42);
    }

    @Test
    public void opensSettingsThenInstallerThroughFileProvider() {
        // Without the permission, install returns 1 and opens the unknown-sources settings for
        // this package.
        assertEquals(1, install());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + APP, settings.getDataString());

        packages.setCanRequestPackageInstalls(true);
        // Once the permission is granted, the same call returns 0 and starts a view intent for a
        // package archive.
        assertEquals(0, install());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying SIZE through the content URI and getting the file's length shows that the URI
        // serves this very file.
        try (Cursor cursor = activity.getContentResolver().query(view.getData(),
                new String[] {OpenableColumns.SIZE}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(apk.length(), cursor.getLong(0));
        }
    }

    @Test
    public void refusesBadCallsAndPaths() {
        File filesDir = activity.getFilesDir();
        assertEquals(2, VerifiedUpdate.install(activity, null, "1.4.2", 42));
        assertEquals(2, VerifiedUpdate.install(activity, apk.getPath(), "", 42));
        assertEquals(2, VerifiedUpdate.install(activity, apk.getPath(), "1.4.2", 0));
        // The same file given as a path relative to the working directory is refused.
        String relative = new File("").getAbsoluteFile().toPath().relativize(apk.toPath()).toString();
        assertEquals(2, VerifiedUpdate.install(activity, relative, "1.4.2", 42));
        // This path climbs out of the files directory with "..", and install refuses it.
        File outside = new File(filesDir, "../gold-reign-update.apk");
        assertEquals(2, VerifiedUpdate.install(activity, outside.getPath(), "1.4.2", 42));
        assertTrue(apk.delete());
        assertEquals(2, install());
        activity.finish();
        // The file was deleted above, yet the result is 3, not 2, so the finished activity is
        // reported before the missing file.
        assertEquals(3, install());
    }

    @Test
    public void refusesArchivesThatDoNotMatch() {
        archive("other.app", "1.4.2", 42, A, B);
        assertEquals(2, install());
        archive(APP, "1.4.3", 42, A, B);
        assertEquals(2, install());
        archive(APP, "1.4.2", 43, A, B);
        assertEquals(2, install());
        archive(APP, "1.4.1", 41, A, B);
        // Even when the requested version matches this 1.4.1/41 archive, the call is refused.
        assertEquals(2, VerifiedUpdate.install(activity, apk.getPath(), "1.4.1", 41));
        // A null here means the archive cannot be read, which is also refused.
        packages.setPackageArchiveInfo(apk.getPath(), null);
        assertEquals(2, install());
    }

    @Test
    public void comparesSignerSetsOneToOne() {
        packages.setCanRequestPackageInstalls(true);
        // B, A matches the installed A, B, so signer order does not matter.
        archive(APP, "1.4.2", 42, B, A);
        assertEquals(0, install());
        archive(APP, "1.4.2", 42, A, A);
        assertEquals(2, install());
        // Even with A, A on both sides the call is refused.
        packages.getInternalMutablePackageInfo(APP).signingInfo = signing(A, A);
        assertEquals(2, install());
    }

    @Test
    public void reportsActivitiesThatCannotStart() {
        // With checkActivities on, a start with no matching activity fails: 4 when the settings
        // screen cannot open, 3 when the installer cannot.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(4, install());
        packages.setCanRequestPackageInstalls(true);
        assertEquals(3, install());
    }
}
