/*
 * Asks the server whether a newer Android build exists for the installed version code and offers
 * it in a dialog. On acceptance, it downloads the APK through DownloadManager into the app's
 * external downloads folder and opens the system installer. The version request runs on a new
 * single-thread executor, and its result returns through runOnUiThread. A receiver registered on
 * the activity waits for the matching download-complete broadcast and checks the download status.
 * It starts installation only if the archive has this app's package name and signing certificates
 * that match the installed app.
 */
package com.zenmerix.theater.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.model.UpdateInfo;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Executors;

import retrofit2.Response;

public class UpdateHelper {

    /**
     * A fixed file name, so each download replaces the previous one at the same path.
     */
    private static final String APK_NAME = "zenmerix-theater-update.apk";

    /**
     * Failure toasts are shown even for automatic checks; only the "up to date" message depends on
     * manual. Toasts use the activity after the request, even if it has finished; the update
     * dialog is shown only while it is still open.
     */
    public static void checkForUpdate(Activity activity, boolean manual) {
        if (activity == null) {
            return;
        }
        if (manual) {
            Toast.makeText(activity, "正在检查更新...", Toast.LENGTH_SHORT).show();
        }

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // The long version code is cast to int for the API, so a code above
                // Integer.MAX_VALUE would not survive the cast.
                int versionCode = (int) PackageInfoCompat.getLongVersionCode(
                        activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
                Response<UpdateInfo> response = ApiClient.getAppApi()
                        .getVersion("android", versionCode)
                        .execute();
                // Any non-success HTTP status or an empty body is reported as a failed check.
                if (!response.isSuccessful() || response.body() == null) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, "检查更新失败", Toast.LENGTH_SHORT).show());
                    return;
                }

                UpdateInfo info = response.body();
                activity.runOnUiThread(() -> {
                    if (!info.hasUpdate()) {
                        if (manual) {
                            Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    showUpdateDialog(activity, info);
                });
            } catch (Exception e) {
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, "网络连接失败，无法检查更新", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private static void showUpdateDialog(Activity activity, UpdateInfo info) {
        StringBuilder message = new StringBuilder();
        message.append("发现新版本 ").append(info.getLatestVersionName());
        // The size line is skipped when the server reports zero or less.
        if (info.getFileSize() > 0) {
            message.append("\n安装包：").append(formatSize(info.getFileSize()));
        }
        if (info.getReleaseNotes() != null && !info.getReleaseNotes().isEmpty()) {
            message.append("\n\n").append(info.getReleaseNotes());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage(message.toString())
                .setPositiveButton("自动更新", (dialog, which) -> downloadAndInstall(activity, info));

        // Forced updates get no Later button, so the download button is the only one offered.
        if (!info.isForceUpdate()) {
            builder.setNegativeButton("稍后", null);
        }
        builder.show();
    }

    private static void downloadAndInstall(Activity activity, UpdateInfo info) {
        // From Android 8 this app needs the per-app install-unknown-apps permission. Without it,
        // the user is sent to that settings page and must tap the update button again, since
        // nothing resumes the download afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, "请先允许小鹿剧场安装更新包", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            return;
        }

        try {
            File apkFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME);
            // An earlier APK at this path is removed so that the later install check reads only
            // the new download.
            if (apkFile.exists()) {
                // noinspection ResultOfMethodCallIgnored
                apkFile.delete();
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.getDownloadUrl()));
            request.setTitle("小鹿剧场更新包");
            request.setDescription("正在下载最新版本");
            // The notification stays visible while downloading and remains after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(apkFile));
            request.setMimeType("application/vnd.android.package-archive");

            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // The broadcast carries the id of whichever download finished; the receiver compares
            // it with this id and ignores other downloads the app may have started.
            long downloadId = manager.enqueue(request);
            Toast.makeText(activity, "已开始下载更新包", Toast.LENGTH_SHORT).show();

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id != downloadId) {
                        return;
                    }
                    try {
                        // Unregistering on the first matching broadcast makes the receiver
                        // one-shot.
                        context.unregisterReceiver(this);
                    } catch (Exception ignored) {
                        // Receiver may already be unregistered.
                    }
                    // The completion broadcast is also sent when a download fails, so the status
                    // is queried before installing.
                    if (isDownloadSuccessful(manager, downloadId)) {
                        installApk(context, apkFile);
                    } else {
                        Toast.makeText(context, "更新包下载失败", Toast.LENGTH_SHORT).show();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // Registered on the activity, so if it is destroyed before the download completes, no
            // install follows. Exported, because the download provider, another app, sends it.
            ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            Toast.makeText(activity, "启动更新失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean isDownloadSuccessful(DownloadManager manager, long downloadId) {
        Cursor cursor = null;
        try {
            // Filtering by id yields at most one row. No row, a missing status column or any other
            // error counts as failure, and the cursor is closed in every case.
            cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                return status == DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (Exception ignored) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    private static void installApk(Context context, File apkFile) {
        if (!apkFile.exists()) {
            Toast.makeText(context, "更新包不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        // A mismatching file is deleted rather than handed to the installer.
        if (!matchesInstalledPackage(context, apkFile)) {
            // noinspection ResultOfMethodCallIgnored
            apkFile.delete();
            Toast.makeText(context, "更新包校验失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // The authority must match the FileProvider configured for this app. A content URI is
        // needed because file URIs cannot be shared with another app from Android 7 onwards.
        Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the context here may not be an activity, and the read grant
        // lets the installer open the content URI.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(installIntent);
    }

    @SuppressWarnings("deprecation")
    private static boolean matchesInstalledPackage(Context context, File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            // From Android 9, signing info including key-rotation history is available for the
            // archive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                if (archive == null || archive.signingInfo == null || !packageName.equals(archive.packageName)) {
                    return false;
                }
                // With several signers, every signer of the archive must be a certificate held by
                // the installed package, and an empty signer list fails.
                if (archive.signingInfo.hasMultipleSigners()) {
                    Signature[] signers = archive.signingInfo.getApkContentsSigners();
                    if (signers == null || signers.length == 0) {
                        return false;
                    }
                    for (Signature signer : signers) {
                        if (!pm.hasSigningCertificate(packageName, signer.toByteArray(),
                                PackageManager.CERT_INPUT_RAW_X509)) {
                            return false;
                        }
                    }
                    return true;
                }
                // With a single signer, the archive passes if any certificate in its history is
                // held by the installed app, so an APK signed with a rotated key can still match.
                Signature[] history = archive.signingInfo.getSigningCertificateHistory();
                if (history == null) {
                    return false;
                }
                for (Signature signer : history) {
                    if (pm.hasSigningCertificate(packageName, signer.toByteArray(),
                            PackageManager.CERT_INPUT_RAW_X509)) {
                        return true;
                    }
                }
                return false;
            }
            // Before Android 9, the archive's signature set must equal the installed app's set
            // exactly, in any order; Signature equality compares the encoded bytes.
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return archive != null
                    && packageName.equals(archive.packageName)
                    && archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            // Any failure, including an archive that cannot be parsed, counts as a mismatch.
            return false;
        }
    }

    private static String formatSize(long bytes) {
        if (bytes <= 0) {
            return "未知";
        }
        // Divides bytes by 1024 twice and shows one decimal; for example, 15728640 bytes gives
        // 15.0 MB.
        return String.format(Locale.CHINA, "%.1f MB", bytes / 1024.0 / 1024.0);
    }
}
