/*
 * Plays the device's side between steps: act registers a package installer the first time no
 * activity answers an APK view intent, then moves every queued download on by one stage. Downloads
 * live in Robolectric's ShadowDownloadManager; serveDownloads does the HTTP fetch itself, writes
 * the file to the request's destination and moves the status from unset to RUNNING to SUCCESSFUL,
 * or to FAILED, with end broadcasting the completion. say grants the audio permission and
 * registers a recognition service, clicks the voice button, runs the main looper and hands the
 * text to the latest recognizer as its result.
 */
package com.tv.rophimm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * What a TV does for the app where Robolectric's shadows wait for input: its DownloadManager
 * fetching what the app enqueued, and a package installer that opens APKs.
 */
public final class Device {
    private Device() {}

    /**
     * Moves each download one step, as a real download takes time: a new one is fetched and shown
     * half done (RUNNING); a running one finishes (SUCCESSFUL). A fetch that fails ends FAILED.
     * A download that ends is announced with ACTION_DOWNLOAD_COMPLETE.
     */
    public static void serveDownloads() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        // The number of requests still to visit, so that the scan stops as soon as each one has
        // been found.
        int left = shadow.getRequestCount();
        // Ids are probed one by one; an id with no request is skipped and not counted, and the
        // 100,000 cap ends the scan if the count is never reached.
        for (long id = 0; left > 0 && id < 100_000; id++) { // ids count up from 0
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null) continue;
            left--;
            ShadowDownloadManager.ShadowRequest r = shadowOf(request);
            // A status of 0 means none has been set, so the request is new; each call moves a
            // request at most one stage, so a download needs two calls to settle to finish.
            if (r.getStatus() == 0) {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
                    // Any answer other than 200, like a failed connection or file write, ends in
                    // the catch and marks the download FAILED.
                    if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode());
                    File file = new File(r.getDestination().getPath());
                    // Creates the destination's directories, because the copy fails when they are
                    // missing.
                    file.getParentFile().mkdirs();
                    try (InputStream in = c.getInputStream()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    r.setTotalSize(file.length());
                    // Reports half the bytes so that the app sees progress: a 10,000-byte file
                    // shows 5,000 of 10,000 until the next call.
                    r.setBytesSoFar(file.length() / 2);
                    r.setStatus(DownloadManager.STATUS_RUNNING);
                } catch (Exception e) {
                    end(context, r, DownloadManager.STATUS_FAILED);
                }
            } else if (r.getStatus() == DownloadManager.STATUS_RUNNING) {
                // Completes the byte count before the status becomes SUCCESSFUL.
                r.setBytesSoFar(r.getTotalSize());
                end(context, r, DownloadManager.STATUS_SUCCESSFUL);
            }
        }
    }

    /**
     * Sets the final status before sending the broadcast, so that a receiver that queries the id
     * sees that the download ended; the broadcast goes only to the app's own package.
     */
    private static void end(Context context, ShadowDownloadManager.ShadowRequest r, int status) {
        r.setStatus(status);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(context.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, r.getId()));
    }

    /** For the start: the package installer (once), and the downloads moving on a step. */
    public static void act() {
        Intent apk = new Intent(Intent.ACTION_VIEW).setDataAndType(
                android.net.Uri.parse("content://x/y.apk"), "application/vnd.android.package-archive");
        // Once the installer is registered this query is no longer empty, so registration happens
        // on the first call only.
        if (RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(apk, 0).isEmpty()) {
            installPackageInstaller();
        }
        serveDownloads();
    }

    /** A package installer that opens APKs, and the user's leave for this app to install. */
    public static void installPackageInstaller() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        ComponentName installer = new ComponentName("com.android.packageinstaller",
                "com.android.packageinstaller.InstallStart");
        shadowOf(pm).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // This constant MIME type always parses; the checked exception is wrapped only because
            // addDataType declares it.
            filter.addDataType("application/vnd.android.package-archive");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        filter.addDataScheme("content");
        shadowOf(pm).addIntentFilterForActivity(installer, filter);
        // Makes the package manager answer that this app may request package installs.
        shadowOf(pm).setCanRequestPackageInstalls(true);
    }

    /**
     * The device has a speech recognizer and the microphone permission; the user presses the
     * microphone and TEXT is what the recognizer hears.
     */
    public static void say(Activity activity, String text) {
        // Grants the permission and registers a service for RecognitionService.SERVICE_INTERFACE,
        // so that a query for recognition services finds one.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        activity.findViewById(R.id.buttonVoice).performClick();
        // Runs what the click posted before the results are delivered to the most recently created
        // recognizer.
        Screens.idle();
        Bundle results = new Bundle();
        // The results carry a single candidate, the given text.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        ((ShadowSpeechRecognizer) Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer()))
                .triggerOnResults(results);
    }
}
