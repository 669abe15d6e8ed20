/*
 * Shows an available update's changelog in a dialog and, once the user confirms, downloads the APK
 * through the system DownloadManager and hands it to the package installer. Control runs from the
 * update button through a storage-permission check to startDownload. That method enqueues the
 * request, registers a completion receiver and starts a 500 ms poller on the main thread.
 * Whichever of the receiver or the poller sees success first calls checkDownloadResult, which
 * reads the local URI and, after a short pause, calls installApkFromUri. The fields downloadId,
 * isDownloading, progressPoller and downloadCompleteReceiver carry state across these steps, and
 * cancelDownload and onDestroyView reset them. showDownloadingLayout swaps the info panel and the
 * progress panel and moves focus between their buttons.
 */
package com.tv.rophimm.view.dialog;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.tv.rophimm.R;
import com.tv.rophimm.model.LatestVersionResponse;
import com.tv.rophimm.view.RoButton;

import java.io.File;

/**
 * Built through newInstance, which puts the update info in the arguments bundle, so onCreate gets
 * it back even when the framework recreates the fragment. View fields are set in onViewCreated,
 * and the download fields describe at most one download at a time.
 */
public class UpdateDialogFragment extends DialogFragment {

    /**
     * Bundle key shared by newInstance, which writes the serialized LatestVersionResponse, and
     * onCreate, which reads it back.
     */
    private static final String ARG_UPDATE_INFO =
            "update_info";
    /**
     * Name of the downloaded file inside the app-specific external files directory chosen in
     * startDownload.
     */
    private static final String FILE_NAME =
            "rophim_update.apk";

    /**
     * Stays null if the fragment was created without arguments, in which case the changelog is
     * never filled and startDownload returns without doing anything.
     */
    private LatestVersionResponse updateInfo;

    // Views
    private ConstraintLayout layoutUpdateInfo;
    private TextView textChangelog;
    private RoButton buttonUpdateNow;
    private RoButton buttonSkipVer;

    private LinearLayout layoutDownloading;
    private LinearProgressIndicator progressDownload;
    private TextView textTitleProgress;
    private RoButton buttonCancel;

    // DownloadManager
    private DownloadManager downloadManager;
    /**
     * -1 means no download is enqueued. startDownload removes any earlier id before enqueuing, and
     * cancelDownload removes it and puts the sentinel back.
     */
    private long downloadId = -1L;
    private BroadcastReceiver downloadCompleteReceiver;
    /**
     * True from startDownload until cancel, failure, timeout, checkDownloadResult or
     * onDestroyView. The poller and the receiver both test it, so once one of them has handled the
     * result the other does nothing.
     */
    private boolean isDownloading = false;
    /**
     * Bound to the main looper, so the poller and the install delay both run on the UI thread.
     * Because of this, the runOnUiThread calls inside them execute at once rather than being
     * queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The poll runnable currently scheduled, or null when polling is off. stopProgressPoller needs
     * this reference to remove pending callbacks.
     */
    private Runnable progressPoller;

    public static UpdateDialogFragment newInstance(
            LatestVersionResponse info) {
        UpdateDialogFragment fragment
                = new UpdateDialogFragment();
        Bundle args = new Bundle();
        // putSerializable accepts the info only because LatestVersionResponse is Serializable, and
        // onCreate casts it back to that type.
        args.putSerializable(ARG_UPDATE_INFO, info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the no-arg constructor was used without newInstance.
        if (getArguments() != null) {
            updateInfo = (LatestVersionResponse)
                    getArguments()
                            .getSerializable(ARG_UPDATE_INFO);
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Clearing the window background lets the layout's own background and shape show through,
        // and the no-title request stops the dialog from reserving a title bar.
        if (getDialog() != null
                && getDialog().getWindow() != null) {
            getDialog().getWindow()
                    .setBackgroundDrawable(
                            new ColorDrawable(
                                    Color.TRANSPARENT));
            getDialog().getWindow()
                    .requestFeature(
                            Window.FEATURE_NO_TITLE);
        }
        // attachToRoot is false because the fragment, not the inflater, adds the view to its
        // container.
        return inflater.inflate(
                R.layout.dialog_update,
                container, false);
    }

    @Override
    public void onViewCreated(
            @NonNull View view,
            @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutUpdateInfo =
                view.findViewById(R.id.layoutUpdateInfo);
        textChangelog =
                view.findViewById(R.id.textChangelog);
        buttonUpdateNow =
                view.findViewById(R.id.buttonUpdateNow);
        buttonSkipVer =
                view.findViewById(R.id.buttonSkipVer);
        layoutDownloading =
                view.findViewById(R.id.layoutDownloading);
        progressDownload =
                view.findViewById(R.id.progressDownload);
        textTitleProgress =
                view.findViewById(R.id.textTitleProgress);
        buttonCancel =
                view.findViewById(R.id.buttonCancel);

        // Null-checked because the layout might lack the view. LinkMovementMethod lets link spans
        // in the changelog text react to clicks.
        if (updateInfo != null
                && this.textChangelog != null) {
            this.textChangelog.setText(
                    updateInfo.getChangeLog());
            this.textChangelog.setMovementMethod(
                    LinkMovementMethod.getInstance());
        }

        // Every new view starts on the info panel, with focus placed on the update button.
        showDownloadingLayout(false);

        buttonUpdateNow.setOnClickListener(
                v -> onClickUpdateNow());
        buttonSkipVer.setOnClickListener(
                v -> dismiss());
        // Cancelling removes the download and shows the info panel again, so the user can start
        // over with the update button.
        buttonCancel.setOnClickListener(v -> {
            cancelDownload();
            showDownloadingLayout(false);
        });

        buttonUpdateNow.requestFocus();
    }

    // ══════════════════════════════════════════
    // PERMISSION CHECK
    // ══════════════════════════════════════════
    /**
     * Kiểm tra quyền ghi bộ nhớ ngoài
     * (chỉ kiểm tra dưới API 30).
     */
    private boolean hasStoragePermission() {
        // From API 30 on, no check is made and true is returned. Below that,
        // WRITE_EXTERNAL_STORAGE must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return true;
        // A detached fragment reports no permission instead of letting requireContext throw.
        if (getContext() == null)
            return false;
        return ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission
                        .WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Kiểm tra quyền cài đặt
     * từ nguồn ngoài sau khi tải xong.
     * API 26+ phải cấp REQUEST_INSTALL_PACKAGES
     * per-app.
     */
    private boolean hasInstallPermission() {
        // Installs from this app need no per-app grant below API 26. From 26 on,
        // canRequestPackageInstalls reflects the user's "install unknown apps" setting for this
        // package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return true;
        return requireContext()
                .getPackageManager()
                .canRequestPackageInstalls();
    }

    // ══════════════════════════════════════════
    // BƯỚC 1: BẤM "CẬP NHẬT NGAY"
    // ══════════════════════════════════════════

    private void onClickUpdateNow() {
        // No runtime permission prompt is shown. Without permission, the user is sent to this
        // app's settings page and has to tap the update button again after coming back.
        if (hasStoragePermission()) {
            startDownload();
        } else {
            showCustomDialog(
                    getString(R.string.label_notification),
                    getString(R.string.message_request_permission),
                    getString(R.string.label_request_permission),
                    getString(R.string.label_cancel),
                    () -> {
                        // Opens the details page for this package. If that intent fails, for
                        // example because no activity resolves it, the general settings screen
                        // opens instead.
                        try {
                            startActivity(
                                    new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" +
                                                    requireContext().getPackageName()))
                                            .addFlags(
                                                    Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception ignored) {
                            startActivity(
                                    new Intent(Settings.ACTION_SETTINGS));
                        }
                    }, null);
        }
    }

    // ══════════════════════════════════════════
    // BƯỚC 2: DOWNLOAD VỚI DOWNLOADMANAGER
    // ══════════════════════════════════════════

    private void startDownload() {
        // A missing link returns silently, leaving the info panel shown and isDownloading false.
        if (updateInfo == null
                || updateInfo.getLinkDownload() == null)
            return;

        // Switch sang layout progress
        showDownloadingLayout(true);
        // Set before the poller is posted, because the poller's first run exits at once while the
        // flag is false.
        isDownloading = true;

        downloadManager = (DownloadManager)
                requireContext().getSystemService(
                        Context.DOWNLOAD_SERVICE);
        // Removes an entry left from an earlier attempt, for example one that failed or timed out
        // and kept its id, before a new one is enqueued.
        if (downloadId != -1L) {
            downloadManager.remove(downloadId);
            downloadId = -1L;
        }

        // Build request
        DownloadManager.Request request =
                new DownloadManager.Request(
                        Uri.parse(updateInfo.getLinkDownload()));

        request.setTitle("RoPhim Update");
        request.setDescription("Đang tải bản cập nhật...");
        // A null subdirectory type puts the file directly in the app's external files directory.
        request.setDestinationInExternalFilesDir(
                requireContext(),
                null,
                FILE_NAME);
        request.setNotificationVisibility(
                DownloadManager.Request
                        .VISIBILITY_VISIBLE);
        // The APK MIME type is recorded on the download so the stored entry is typed as a package
        // archive.
        request.setMimeType(
                "application/vnd.android.package-archive");
        request.addRequestHeader("Accept", "*/*");

        // The returned id is what the receiver compares against and what the poller and
        // checkDownloadResult query by.
        downloadId = downloadManager.enqueue(request);

        // Đăng ký receiver nhận kết quả, in place of an earlier try's
        unregisterDownloadReceiver();
        // The download-complete action can also fire for other downloads, so the receiver compares
        // the extra id with downloadId before acting.
        downloadCompleteReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(
                            Context ctx, Intent intent) {
                        long id =
                                intent.getLongExtra(
                                        DownloadManager
                                                .EXTRA_DOWNLOAD_ID,
                                        -1L);
                        // Unless the poller has already taken the result
                        if (id == downloadId && isDownloading) {
                            // Dừng progress poller và lấy kết quả thực
                            stopProgressPoller();
                            checkDownloadResult();
                            // checkDownloadResult() sẽ tự gọi installApkFromUri()
                            // sau khi xác nhận status == STATUS_SUCCESSFUL
                        }
                    }
                };

        // Stays registered after a finished download until a new startDownload, cancelDownload or
        // onDestroyView calls unregisterDownloadReceiver.
        ContextCompat.registerReceiver(
                requireContext(),
                downloadCompleteReceiver,
                new IntentFilter(
                        DownloadManager
                                .ACTION_DOWNLOAD_COMPLETE),
                ContextCompat
                        .RECEIVER_NOT_EXPORTED);

        // Poll progress mỗi 500ms → update
        // LinearProgressIndicator
        startProgressPoller();
    }

    /**
     * long[] để lambda có thể đọc/ghi giá trị
     */
    private void startProgressPoller() {
        // A one-element array lets the anonymous Runnable update this captured local. Every
        // RUNNING sample refreshes it, so the 30 s PENDING timeout counts from the later of poll
        // start and the last RUNNING poll.
        final long[] pendingStartTime = {System.currentTimeMillis()}; // ms

        progressPoller = new Runnable() {
            @Override
            public void run() {
                // Once cancelled or detached, the runnable returns without posting itself again,
                // which ends the loop.
                if (!isDownloading || !isAdded())
                    return;
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                try (Cursor cursor = downloadManager.query(query)) {
                    // When the row is not visible yet, or has been removed, the poller logs it and
                    // tries again 500 ms later instead of failing.
                    if (cursor == null || !cursor.moveToFirst()) {
                        Log.w("UpdateDialog", "Cursor empty for downloadId=" + downloadId);
                        handler.postDelayed(this, 500);
                        return;
                    }

                    int status = cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    int reason = cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    long downloaded = cursor.getLong(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long total = cursor.getLong(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    Log.d("UpdateDialog",
                            "status=" + status + " reason=" + reason +
                                    " downloaded=" + downloaded + " total=" + total);

                    // Any status not listed, and PAUSED, falls through to the repost at the
                    // bottom, so polling goes on.
                    switch (status) {

                        // ── Đã nhận byte → stream bắt đầu chảy ───────────
                        case DownloadManager.STATUS_RUNNING:
                            // While bytes are arriving the download counts as connected, which
                            // pushes back the PENDING timeout.
                            pendingStartTime[0] = System.currentTimeMillis();
                            if (total > 0) {
                                // Có total thực → chuyển sang determinate
                                final int percent = (int) (downloaded * 100 / total);
                                // Since the poller already runs on the main thread, this block
                                // runs synchronously.
                                requireActivity().runOnUiThread(() -> {
                                    if (progressDownload != null) {
                                        progressDownload.setIndeterminate(false);
                                        progressDownload.setProgress(percent);
                                    }
                                    if (textTitleProgress != null) {
                                        textTitleProgress.setText(
                                                getString(R.string.format_downloading_update,
                                                        percent));
                                    }
                                });
                            } else {
                                // Chưa có total → giữ indeterminate, cập nhật text
                                requireActivity().runOnUiThread(() -> {
                                    if (progressDownload != null)
                                        progressDownload.setIndeterminate(true);
                                    if (textTitleProgress != null)
                                        textTitleProgress.setText("Đang tải...");
                                });
                            }
                            break;

                        // ── Đang chờ bắt đầu tải ─────────────────────────
                        case DownloadManager.STATUS_PENDING:
                            requireActivity().runOnUiThread(() -> {
                                if (progressDownload != null)
                                    progressDownload.setIndeterminate(true);
                                if (textTitleProgress != null)
                                    textTitleProgress.setText("Đang kết nối...");
                            });
                            // Timeout: PENDING quá 30s → báo lỗi
                            long pendingDuration = System.currentTimeMillis() - pendingStartTime[0];
                            // For example, polling starts at t=0 and the status is still PENDING
                            // at t=30.5 s. The duration 30,500 exceeds 30,000, so the poll stops
                            // and an error toast is shown.
                            if (pendingDuration > 30_000) {
                                stopProgressPoller();
                                isDownloading = false;
                                requireActivity().runOnUiThread(() -> {
                                    showDownloadingLayout(false);
                                    Toast.makeText(requireContext(),
                                            "Không thể kết nối tới server (reason=" + reason + ")",
                                            Toast.LENGTH_LONG).show();
                                });
                                // downloadId keeps its value, so the next startDownload removes
                                // this stalled entry.
                                return; // không postDelayed nữa
                            }
                            break;

                        // ── Tạm dừng ─────────────────────────────────────
                        case DownloadManager.STATUS_PAUSED:
                            requireActivity().runOnUiThread(() -> {
                                if (textTitleProgress != null)
                                    textTitleProgress.setText(
                                            "Tạm dừng (reason=" + reason + ")");
                            });
                            break;

                        // ── Lỗi cứng ─────────────────────────────────────
                        case DownloadManager.STATUS_FAILED:
                            // The return below prevents a repost, and removeCallbacks drops any
                            // run that is already queued.
                            stopProgressPoller();
                            isDownloading = false;
                            requireActivity().runOnUiThread(() -> {
                                showDownloadingLayout(false);
                                Toast.makeText(requireContext(),
                                        "Tải thất bại (status=FAILED reason=" + reason + ")",
                                        Toast.LENGTH_LONG).show();
                            });
                            return; // dừng hẳn

                        // ── Thành công ────────────────────────────────────
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // checkDownloadResult clears isDownloading, so a later broadcast for
                            // the same id is ignored by the receiver.
                            stopProgressPoller();
                            checkDownloadResult();
                            return;
                    }
                } catch (Exception e) {
                    Log.e("UpdateDialog", "Poll error: " + e.getMessage());
                }

                // Tiếp tục poll nếu chưa kết thúc
                handler.postDelayed(this, 500);
            }
        };

        handler.post(progressPoller);
    }

    /**
     * Setting the field to null makes repeated calls harmless, which matters because the receiver,
     * the poller, cancel and onDestroyView all call it.
     */
    private void stopProgressPoller() {
        if (progressPoller != null) {
            handler.removeCallbacks(progressPoller);
            progressPoller = null;
        }
    }

    /**
     * The flag is cleared first so that any poll already queued exits at its first check. remove
     * also deletes the downloaded or partial file from DownloadManager.
     */
    private void cancelDownload() {
        isDownloading = false;
        stopProgressPoller();
        if (downloadId != -1L && downloadManager != null) {
            downloadManager.remove(downloadId);
            downloadId = -1L;
        }
        unregisterDownloadReceiver();
    }

    // ══════════════════════════════════════════
    // BƯỚC 3: XỬ LÝ KẾT QUẢ
    // ══════════════════════════════════════════

    private void checkDownloadResult() {
        // Returns if startDownload never got as far as creating the manager.
        if (downloadManager == null)
            return;

        DownloadManager.Query query =
                new DownloadManager.Query();
        query.setFilterById(downloadId);

        // Lấy Uri file thực tế từ DownloadManager
        // Không dùng File path trực tiếp —
        // API 24+ cần FileProvider, không phải
        // Uri.fromFile()
        Uri apkUri = null;

        // Runs a fresh query instead of trusting the poller's last sample. Any status other than
        // SUCCESSFUL leaves apkUri null, and the failure path below is taken.
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_STATUS));
                Log.d("UpdateDialog",
                        "Download status: " + status);

                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // COLUMN_LOCAL_URI trả về
                    // "file://..." hoặc
                    // "content://..."
                    String uriStr = cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    DownloadManager
                                            .COLUMN_LOCAL_URI));
                    Log.d("UpdateDialog",
                            "Downloaded URI: " + uriStr);
                    // A successful download with no local URI is treated the same as a failure.
                    apkUri = uriStr != null
                            ? Uri.parse(uriStr)
                            : null;
                } else {
                    // Tải thất bại — lấy error reason
                    int reason = cursor.getInt(
                            cursor.getColumnIndexOrThrow(
                                    DownloadManager
                                            .COLUMN_REASON));
                    Log.e("UpdateDialog",
                            "Download failed, status=" +
                                    status + " reason=" + reason);
                }
            }
        } catch (Exception e) {
            Log.e("UpdateDialog",
                    "checkDownloadResult error: " +
                            e.getMessage());
        }

        // Cleared before the isAdded check, so the receiver ignores later broadcasts even if the
        // fragment has been detached.
        isDownloading = false;
        if (!isAdded())
            return;

        // Copied into a final local because the lambda cannot capture the reassigned apkUri.
        final Uri finalUri = apkUri;
        requireActivity().runOnUiThread(() -> {
            if (finalUri != null) {
                // Pin progress bar lên 100%
                if (progressDownload != null)
                    progressDownload.setProgress(100);
                if (textTitleProgress != null)
                    textTitleProgress.setText("Đang cài đặt...");
                // Delay nhỏ để user thấy 100% trước khi mở installer
                handler.postDelayed(() -> {
                    if (isAdded())
                        installApkFromUri(finalUri);
                }, 800);
            } else {
                // Download thất bại → thoát khỏi progress layout
                showDownloadingLayout(false);
                Toast.makeText(requireContext(),
                        "Tải thất bại, vui lòng thử lại",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    // ══════════════════════════════════════════
    // BƯỚC 4: CÀI ĐẶT APK
    // ══════════════════════════════════════════

    private void installApkFromUri(Uri apkUri) {
        Log.d("UpdateDialog",
                "installApkFromUri: " + apkUri);
        Log.d("UpdateDialog",
                "hasInstallPermission: " +
                        hasInstallPermission());

        // Without an install grant, the downloaded file is not used. The dialog sends the user to
        // this app's unknown-sources setting, and tapping update afterwards starts a fresh
        // download.
        if (!hasInstallPermission()) {
            Log.w("UpdateDialog",
                    "No install permission → showing dialog");
            showDownloadingLayout(false);
            showCustomDialog(
                    getString(R.string.label_notification),
                    getString(R.string.message_request_install_permission),
                    getString(R.string.label_request_permission),
                    getString(R.string.label_cancel),
                    () -> {
                        // ACTION_MANAGE_UNKNOWN_APP_SOURCES exists only from API 26 on. If the
                        // package-specific page fails to open, general settings opens instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                startActivity(
                                        new Intent(
                                                Settings
                                                        .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:" +
                                                        requireContext()
                                                                .getPackageName()))
                                                .addFlags(
                                                        Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (Exception e) {
                                startActivity(
                                        new Intent(
                                                Settings.ACTION_SETTINGS));
                            }
                        }
                    },
                    null);
            return;
        }

        try {
            String scheme = apkUri.getScheme();
            Log.d("UpdateDialog",
                    "APK URI scheme: " +
                            scheme + " | uri: " + apkUri);

            Intent intent = new Intent(
                    Intent.ACTION_VIEW);

            if ("file".equals(scheme)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File apkFile = new File(
                            apkUri.getPath());
                    Log.d("UpdateDialog",
                            "File exists: " +
                                    apkFile.exists() +
                                    " size: " +
                                    apkFile.length());
                    apkUri = FileProvider.getUriForFile(
                            requireContext(),
                            requireContext()
                                    .getPackageName() +
                                    ".provider",
                            apkFile);
                }
                // The read grant lets the installer open the content URI that this intent carries.
                intent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else if ("content".equals(scheme)) {
                intent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            intent.setDataAndType(apkUri,
                    "application/vnd.android.package-archive");
            // NEW_TASK is added so the installer starts as its own task.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Log.d("UpdateDialog",
                    "Starting install intent with URI: " + apkUri);

            PackageManager pm =
                    requireContext().getPackageManager();
            // Checks first whether any activity handles the install intent, so a device without an
            // installer shows a toast instead of startActivity throwing.
            java.util.List<android.content.pm.ResolveInfo> activities =
                    pm.queryIntentActivities(intent, 0);
            if (activities.isEmpty()) {
                Log.e("UpdateDialog",
                        "No activity can handle install intent on this device!");
                Toast.makeText(requireContext(),
                                "Thiết bị không hỗ trợ cài đặt trực tiếp. Vui lòng cài thủ công.",
                                Toast.LENGTH_LONG)
                        .show();
                showDownloadingLayout(false);
            } else {
                startActivity(intent);
                Log.d("UpdateDialog",
                        "Install intent started OK");
            }

        } catch (Exception e) {
            Log.e("UpdateDialog",
                    "Install error: " +
                            e.getMessage(), e);
            Toast.makeText(requireContext(),
                    "Lỗi cài đặt: " +
                            e.getMessage(),
                    Toast.LENGTH_LONG).show();
            showDownloadingLayout(false);
        }
    }

    // ══════════════════════════════════════════
    // HELPERS
    // ══════════════════════════════════════════

    private void showError() {
        requireActivity().runOnUiThread(() -> {
            if (!isAdded())
                return;
            Toast.makeText(requireContext(),
                    "Có lỗi trong quá trình tải, vui lòng thử lại",
                    Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Builds a plain Dialog from the custom layout. A null or empty title or button text hides
     * that view. Each button runs its optional callback and then dismisses. If the fragment is
     * detached, nothing is shown.
     */
    private void showCustomDialog(
            String title, String msg,
            String positiveText,
            String negativeText,
            Runnable onPositive,
            Runnable onNegative) {
        if (!isAdded() || getContext() == null)
            return;

        Dialog dialog =
                new Dialog(requireContext());
        dialog.requestWindowFeature(
                Window.FEATURE_NO_TITLE);

        LayoutInflater inflater =
                LayoutInflater.from(
                        requireContext());
        View view = inflater.inflate(
                R.layout.layout_custom_dialog,
                null, false);
        dialog.setContentView(view);

        if (dialog.getWindow() != null) {
            dialog.getWindow()
                    .setBackgroundDrawable(
                            new ColorDrawable(
                                    Color.TRANSPARENT));
            try {
                // If the width dimension cannot be read, the exception is swallowed and the window
                // keeps its default size.
                int w = (int) requireContext()
                        .getResources()
                        .getDimension(R.dimen.dp_700);
                dialog.getWindow().setLayout(
                        w,
                        LinearLayout.LayoutParams
                                .WRAP_CONTENT);
            } catch (Exception ignored) {
            }
        }

        TextView textTitle = view.findViewById(
                R.id.textTitle);
        TextView textMessage = view.findViewById(
                R.id.textMessage);
        RoButton buttonPositive = view
                .findViewById(R.id.buttonPositive);
        RoButton buttonNegative = view
                .findViewById(R.id.buttonNegative);

        if (title != null && !title.isEmpty()) {
            textTitle.setVisibility(View.VISIBLE);
            textTitle.setText(title);
        } else {
            textTitle.setVisibility(View.GONE);
        }

        textMessage.setText(msg);

        if (positiveText != null
                && !positiveText.isEmpty()) {
            buttonPositive.setVisibility(View.VISIBLE);
            buttonPositive.setText(positiveText);
            // The callback runs before dismiss, so the settings activity is launched while this
            // dialog is still showing.
            buttonPositive.setOnClickListener(v -> {
                if (onPositive != null)
                    onPositive.run();
                dialog.dismiss();
            });
            // The positive button takes focus whenever it is visible.
            buttonPositive.requestFocus();
        } else {
            buttonPositive.setVisibility(View.GONE);
        }

        if (negativeText != null
                && !negativeText.isEmpty()) {
            buttonNegative.setVisibility(View.VISIBLE);
            buttonNegative.setText(negativeText);
            buttonNegative.setOnClickListener(v -> {
                if (onNegative != null)
                    onNegative.run();
                dialog.dismiss();
            });
        } else {
            buttonNegative.setVisibility(View.GONE);
        }

        dialog.show();
    }

    /**
     * Both panels are null-checked because this can run before onViewCreated or after
     * onDestroyView. Focus follows the visible panel: cancel while downloading, update otherwise.
     */
    private void showDownloadingLayout(
            boolean downloading) {
        if (layoutUpdateInfo != null)
            layoutUpdateInfo.setVisibility(
                    downloading ? View.GONE : View.VISIBLE);
        if (layoutDownloading != null)
            layoutDownloading.setVisibility(
                    downloading ? View.VISIBLE : View.GONE);
        if (downloading && buttonCancel != null) {
            buttonCancel.requestFocus();
        } else if (!downloading && buttonUpdateNow != null) {
            buttonUpdateNow.requestFocus();
        }
    }

    /**
     * Unregistering a receiver that is already unregistered throws, so the exception is swallowed.
     * The field is nulled either way, which makes repeated calls harmless.
     */
    private void unregisterDownloadReceiver() {
        if (downloadCompleteReceiver != null
                && getContext() != null) {
            try {
                requireContext().unregisterReceiver(
                        downloadCompleteReceiver);
            } catch (Exception ignored) {
            }
            downloadCompleteReceiver = null;
        }
    }

    /**
     * Stops polling and the receiver but does not call remove, so an enqueued download stays with
     * DownloadManager after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopProgressPoller();
        unregisterDownloadReceiver();
        isDownloading = false;
    }
}
