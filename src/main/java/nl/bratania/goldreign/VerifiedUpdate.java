/*
 * Checks that an update APK stored under a fixed name in the app's files directory is this same
 * package, with the caller's expected version name and code, newer than the installed build and
 * signed by the same signer set, then opens the system installer on it. install runs the whole
 * flow and returns one of the status codes below. sameSigners, signers and versionCode read
 * whichever PackageManager fields suit the device API level. On API 26 and later, if installs may
 * not yet be requested, it opens the settings screen and returns early, so install has to be
 * called again afterwards.
 */
package nl.bratania.goldreign;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Verifies a downloaded package before handing it to Android Package Manager. */
public final class VerifiedUpdate {
    private static final String APP = "nl.bratania.goldreign";
    private static final String APK = "gold-reign-update.apk";
    /**
     * Status codes returned by install.
     */
    private static final int INSTALL_REQUESTED = 0;
    private static final int SETTINGS_OPENED = 1;
    private static final int INVALID_PACKAGE = 2;
    private static final int INSTALL_UNAVAILABLE = 3;
    private static final int SETTINGS_UNAVAILABLE = 4;

    private VerifiedUpdate() {}

    /** Validates the update APK and opens the installer; returns a status code. */
    public static int install(
            Activity activity, String path, String expectedVersion, int expectedVersionCode) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return INSTALL_UNAVAILABLE;
        }
        // A version code must be positive, and the check only proceeds when running inside the
        // expected package.
        if (path == null || expectedVersion == null || expectedVersion.isEmpty()
                || expectedVersionCode <= 0 || !APP.equals(activity.getPackageName())) {
            return INVALID_PACKAGE;
        }
        PackageManager pm = activity.getPackageManager();
        try {
            File downloaded = new File(path);
            File expected = new File(activity.getFilesDir().getCanonicalFile(), APK);
            // The path must be absolute and canonicalize to exactly filesDir plus the fixed name,
            // so relative paths and links or ".." segments that resolve elsewhere are refused.
            if (!downloaded.isAbsolute() || !expected.equals(downloaded.getCanonicalFile())
                    || !expected.isFile() || !expected.canRead()) {
                return INVALID_PACKAGE;
            }
            // From API 28 both flags are requested, so signers can read signingInfo there and the
            // legacy field below that level.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
            PackageInfo archive = pm.getPackageArchiveInfo(expected.getPath(), flags);
            PackageInfo installed = pm.getPackageInfo(APP, flags);
            // The strict comparison refuses reinstalling the same code: installed 41 with expected
            // 41 fails, while expected 42 passes.
            if (archive == null || installed == null
                    || !APP.equals(archive.packageName) || !APP.equals(installed.packageName)
                    || !expectedVersion.equals(archive.versionName)
                    || versionCode(archive) != expectedVersionCode
                    || expectedVersionCode <= versionCode(installed)
                    || !sameSigners(installed, archive)) {
                return INVALID_PACKAGE;
            }
        } catch (Exception ex) {
            return INVALID_PACKAGE;
        }
        // Ask the user to allow installs from this app when that is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (!pm.canRequestPackageInstalls()) {
                    activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.fromParts("package", APP, null)));
                    return SETTINGS_OPENED;
                }
            } catch (RuntimeException ex) {
                return SETTINGS_UNAVAILABLE;
            }
        }
        try {
            // Hand the APK to the installer through the app's own FileProvider.
            Uri content = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(APP + ".fileprovider")
                .appendPath("filesRoot")
                .appendPath(APK)
                .build();
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(content, "application/vnd.android.package-archive");
            // Without this grant the installer could not open the content URI.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
            return INSTALL_REQUESTED;
        } catch (RuntimeException ex) {
            return INSTALL_UNAVAILABLE;
        }
    }

    private static boolean sameSigners(PackageInfo installed, PackageInfo archive) {
        Signature[] existing = signers(installed);
        Signature[] update = signers(archive);
        // Empty or unequal-length signer arrays never match.
        if (existing == null || update == null || existing.length == 0
                || existing.length != update.length) {
            return false;
        }
        Set<Signature> installedSet = new HashSet<>(Arrays.asList(existing));
        // Rejecting null and duplicate entries means equal lengths plus set equality give a
        // one-to-one match: installed [A,B] against update [B,A] passes, but against [A,A] the
        // sets {A,B} and {A} differ.
        if (installedSet.contains(null) || installedSet.size() != existing.length) {
            return false;
        }
        return installedSet.equals(new HashSet<>(Arrays.asList(update)));
    }

    private static Signature[] signers(PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return packageInfo.signingInfo == null
                ? null : packageInfo.signingInfo.getApkContentsSigners();
        }
        // Before API 28 the signers come from the legacy signatures field.
        return packageInfo.signatures;
    }

    private static long versionCode(PackageInfo packageInfo) {
        // Below API 28 the int versionCode is widened to long, so both branches compare the same
        // way.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }
}
