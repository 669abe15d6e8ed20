/*
 * Client for a backend's JSON HTTP API: TV authorization (a request carrying the device name, then
 * status and info lookups by code), plus user profile, watch history, continue-watching, bookmarks
 * and playlists. All calls share one OkHttp client, one Gson instance and a single-thread
 * executor, and each network method returns at once, reporting later through a caller-supplied
 * callback with onSuccess (parsed data) or onError (a message). The three TV authorization calls
 * build their request on the worker thread and run callbacks directly on OkHttp's callback thread.
 * The other calls post network outcomes back onto the worker thread, so after shutdown() those
 * outcomes are dropped.
 */
package com.tv.rophimm.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tv.rophimm.model.AuthTvInfoResponse;
import com.tv.rophimm.model.AuthTvRequest;
import com.tv.rophimm.model.AuthTvRequestResponse;
import com.tv.rophimm.model.AuthTvStatusResponse;
import com.tv.rophimm.model.Cast;
import com.tv.rophimm.model.CastPaginationResponse;
import com.tv.rophimm.model.ContinueWatchingResponse;
import com.tv.rophimm.model.Episode;
import com.tv.rophimm.model.History;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.model.MoviePaginationResponse;
import com.tv.rophimm.model.Playlist;
import com.tv.rophimm.model.User;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * No user state is kept here: every authenticated call takes the access token as an argument, so
 * one instance can serve calls made with different tokens.
 */
public class AuthApiService {
    private static final String TAG = "AuthApiService";
    /**
     * Media type given to the POST bodies built in requestTvAuth and saveHistory.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Paths are appended to BASE_URL; the status and info paths get "/" plus the code after them,
     * e.g. code "AB12" gives ".../auth/tv/status/AB12".
     */
    private static final String REQUEST_TV_AUTH_ENDPOINT = "/api/v1/auth/tv/request";
    private static final String STATUS_TV_AUTH_ENDPOINT = "/api/v1/auth/tv/status";
    private static final String INFO_TV_AUTH_ENDPOINT = "/api/v1/auth/tv/info";

    private final OkHttpClient httpClient;
    private final Gson gson;
    private final ExecutorService executorService;
    private final String BASE_URL;

    /**
     * Runs on an OkHttp callback thread for network outcomes, or on the worker thread when the
     * request could not be built. onError may receive a null message when the IOException carries
     * none.
     */
    public interface AuthCallback {
        void onSuccess(AuthTvRequestResponse response);

        void onError(String error);
    }

    /**
     * Same delivery threads as AuthCallback; used only by checkTvAuthStatus.
     */
    public interface StatusCallback {
        void onSuccess(AuthTvStatusResponse response);

        void onError(String error);
    }
    /**
     * Same delivery threads as AuthCallback; used only by checkTvAuthInfo.
     */
    public interface InfoCallback {
        void onSuccess(AuthTvInfoResponse response);
        void onError(String error);
    }


    /**
     * Network results arrive on the worker thread; a missing token is reported at once on the
     * caller's thread.
     */
    public interface BookmarksMovieCallback {
        void onSuccess(MoviePaginationResponse response);
        void onError(String error);
    }
    /**
     * Same delivery rules as BookmarksMovieCallback, with actor entries parsed as Cast.
     */
    public interface BookmarksActorCallback {
        void onSuccess(CastPaginationResponse response);
        void onError(String error);
    }
    /**
     * Receives the whole top-level JSON array of the watchlist endpoint; delivery rules match the
     * bookmark callbacks.
     */
    public interface PlaylistCallback {
        void onSuccess(List<Playlist> playlists);
        void onError(String error);
    }

    public AuthApiService() {
        // The system property must be set before construction to take effect; without it the fixed
        // default host is used.
        BASE_URL = System.getProperty("rophimm.backendUrl", "https://backend.example");
        // Each timeout applies to its own phase, so a stalled connect, read or write ends in
        // onFailure with a timeout IOException after 30 seconds of no progress in that phase.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        // Default Gson: JSON keys map to model field names, unknown keys are ignored, and missing
        // keys leave fields at their Java defaults.
        this.gson = new GsonBuilder().create();
        // One worker thread runs tasks one at a time in submission order, so a slow callback
        // delays every later request and result delivery on this service. After shutdown() it
        // drops new tasks: a reply that arrives for a closed screen is not delivered.
        this.executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());
    }

    /**
     * Request TV auth from API
     * @param deviceName Device name
     * @param callback Callback to handle response
     */
    public void requestTvAuth(String deviceName, AuthCallback callback) {
        // The outer try guards only the hand-off to the executor; failures inside the task go to
        // the inner catch blocks.
        try {
            // URL and request are built on the worker thread, so this method returns immediately
            // and TV authorization requests start in submission order.
            executorService.execute(() -> {
                try {
                    String url = BASE_URL + REQUEST_TV_AUTH_ENDPOINT;
                    Log.d(TAG, "Calling API POST: " + url);

                    AuthTvRequest requestBody = new AuthTvRequest(deviceName);
                    String jsonBody = gson.toJson(requestBody);

                    RequestBody body = RequestBody.create(jsonBody, JSON);

                    Request request = new Request.Builder()
                            .url(url)
                            .post(body)
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Accept", "application/json")
                            .build();

                    // enqueue hands the call to OkHttp's dispatcher; the methods below run on
                    // OkHttp's thread, not the worker, so they can overlap with executor tasks and
                    // are still delivered after shutdown() once the call is in flight.
                    httpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, "API call failed", e);
                            if (callback != null) {
                                // getMessage() can be null, so the callback may receive a null
                                // error string.
                                callback.onError(e.getMessage());
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Non-2xx status: the body is closed unread, and code and message come
                            // from the already-parsed status line.
                            if (!response.isSuccessful()) {
                                response.close();
                                String error = "API error: " + response.code() + " - " + response.message();
                                Log.e(TAG, error);
                                if (callback != null) {
                                    callback.onError(error);
                                }
                                return;
                            }

                            try {
                                // string() reads the whole body into memory and closes it, so this
                                // path needs no explicit close; a null body would throw
                                // NullPointerException and be reported by the catch below as a
                                // parse failure.
                                String responseBody = response.body().string();
                                Log.d(TAG, "API response: " + responseBody);

                                // An empty body makes Gson return null, which reaches onSuccess as
                                // a null response; malformed JSON throws JsonSyntaxException and
                                // ends in onError.
                                AuthTvRequestResponse authResponse = gson.fromJson(responseBody, AuthTvRequestResponse.class);

                                // If onSuccess throws, the catch below also calls onError, so one
                                // request can reach both methods.
                                if (callback != null) {
                                    callback.onSuccess(authResponse);
                                }

                            } catch (Exception e) {
                                Log.e(TAG, "Failed to parse response", e);
                                if (callback != null) {
                                    callback.onError("Failed to parse response: " + e.getMessage());
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    // Reached when building fails on the worker thread, e.g. an unparseable
                    // BASE_URL makes Request.Builder.url throw IllegalArgumentException; onError
                    // then runs on the worker thread.
                    Log.e(TAG, "Error creating request", e);
                    if (callback != null) {
                        callback.onError("Error creating request: " + e.getMessage());
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "requestTvAuth task rejected (Expected during shutdown)");
        }
    }

    /**
     * Check TV auth status
     * @param code Authentication code from TV request
     * @param callback Callback to handle response
     */
    public void checkTvAuthStatus(String code, StatusCallback callback) {
        try {
            executorService.execute(() -> {
                try {
                    // The code is appended as-is, so a '/' or '?' inside it changes the path or
                    // starts a query, and a null code gives ".../status/null".
                    String url = BASE_URL + STATUS_TV_AUTH_ENDPOINT + "/" + code;
                    Log.d(TAG, "Calling API GET: " + url);

                    Request request = new Request.Builder()
                            .url(url)
                            .get()
                            .addHeader("Accept", "application/json")
                            .build();

                    // Same threading as requestTvAuth: outcomes reach the callback directly on
                    // OkHttp's thread.
                    httpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, "Status API call failed", e);
                            if (callback != null) {
                                callback.onError(e.getMessage());
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Any non-2xx status, including a not-yet-confirmed code if the server
                            // answers that way, ends in onError with status code and message.
                            if (!response.isSuccessful()) {
                                response.close();
                                String error = "Status API error: " + response.code() + " - " + response.message();
                                Log.e(TAG, error);
                                if (callback != null) {
                                    callback.onError(error);
                                }
                                return;
                            }

                            try {
                                String responseBody = response.body().string();
                                Log.d(TAG, "Status API response: " + responseBody);

                                // An empty body gives a null statusResponse passed to onSuccess;
                                // callers need to handle null.
                                AuthTvStatusResponse statusResponse = gson.fromJson(responseBody, AuthTvStatusResponse.class);

                                if (callback != null) {
                                    callback.onSuccess(statusResponse);
                                }

                            } catch (Exception e) {
                                Log.e(TAG, "Failed to parse status response", e);
                                if (callback != null) {
                                    callback.onError("Failed to parse status response: " + e.getMessage());
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Error creating status request", e);
                    if (callback != null) {
                        callback.onError("Error creating status request: " + e.getMessage());
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "checkTvAuthStatus task rejected (Expected during shutdown)");
        }
    }

    /**
     * The call is enqueued straight from the caller's thread, and every outcome is posted to the
     * worker thread. There is no token check, so a null token is sent as "Bearer null". If
     * shutdown() has run, the result is dropped and no callback runs.
     */
    public void getUserProfile(String accessToken, MovieApiService.ApiCallback<User> callback) {
        // Built and enqueued on the caller's thread without passing through the executor, so this
        // request can start before TV authorization tasks still queued on the worker.
        String url = BASE_URL + "/api/v1/users/profile";
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer " + accessToken)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "Profile API call failed: " + e.getMessage();
                Log.e(TAG, error, e);
                // Posting to the worker runs this callback one at a time with other posted
                // results; after shutdown() the task is discarded.
                executorService.execute(() -> {
                    if (callback != null) callback.onError(error);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx status: the body is closed unread and only the numeric code goes into
                // the message.
                if (!response.isSuccessful()) {
                    response.close();
                    String error = "Profile API failed with code: " + response.code();
                    Log.e(TAG, error);
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                    return;
                }

                try {
                    String responseBody = response.body() != null ? response.body().string() : null;
                    // Logs at most 200 characters and always appends "...": a 500-character body
                    // logs its first 200, while a 50-character body logs all 50 followed by "...".
                    Log.d(TAG, "Profile API response: " + (responseBody != null ? responseBody.substring(0, Math.min(200, responseBody.length())) + "..." : "null"));

                    // An empty body is reported as an error here instead of being handed to Gson,
                    // which would return null.
                    if (responseBody != null && !responseBody.isEmpty()) {
                        User user = gson.fromJson(responseBody, User.class);
                        executorService.execute(() -> {
                            if (callback != null) callback.onSuccess(user);
                        });
                    } else {
                        executorService.execute(() -> {
                            if (callback != null) callback.onError("Empty response");
                        });
                    }
                } catch (Exception e) {
                    // Malformed JSON, or an IOException while reading the body, ends here and is
                    // posted as an error.
                    String error = "Failed to parse profile response: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                }
            }
        });
    }


    /**
     * Fetches one fixed page of up to 20 entries, with no paging parameters. The token is not
     * checked, so a null token is sent as "Bearer null". The response must be an object whose
     * "data" array holds the history records.
     */
    public void getHistoriesData(String accessToken, MovieApiService.ApiCallback<List<History>> callback){
        String url = BASE_URL + "/api/v1/histories?limit=20";
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer " + accessToken)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "Profile API call failed: " + e.getMessage();
                Log.e(TAG, error, e);
                executorService.execute(() -> {
                    if (callback != null) callback.onError(error);
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    String error = "History API failed with code: " + response.code();
                    Log.e(TAG, error);
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                    return;
                }

                try {
                    String responseBody = response.body() != null ? response.body().string() : null;
                    Log.d(TAG, "History API response: " + (responseBody != null ? responseBody.substring(0, Math.min(200, responseBody.length())) + "..." : "null"));

                    if (responseBody != null && !responseBody.isEmpty()) {
                        // This local Gson shadows the field; both use default settings, so parsing
                        // matches the shared instance.
                        Gson gson = new Gson();
                        // org.json parses the root; a root that is not an object, or a missing or
                        // non-array "data", throws JSONException and is reported through the catch
                        // below.
                        JSONObject root = new JSONObject(responseBody);
                        JSONArray dataArray = root.getJSONArray("data");

                        // The array is re-serialized to text so Gson can map it to History
                        // objects.
                        History[] historyArray = gson.fromJson(dataArray.toString(), History[].class);

                        // Arrays.asList alone gives a fixed-size list; copying into ArrayList lets
                        // the receiver add or remove entries.
                        List<History> histories = new ArrayList<>(Arrays.asList(historyArray));

                        // Second pass: each history's episodesData is deserialized again into a
                        // List<Episode> and stored with setEpisodes. A null episodesData leaves
                        // episodes unset, and any failure here discards the whole list in favour
                        // of onError.
                        for (History history : histories) {
                            if (history.getEpisodesData() != null) {
                                // The anonymous subclass captures the generic List<Episode> type
                                // for Gson; it is rebuilt on each iteration.
                                Type episodeListType = new com.google.common.reflect.TypeToken<List<Episode>>() {}.getType();
                                List<Episode> episodes = gson.fromJson(history.getEpisodesData(), episodeListType);
                                history.setEpisodes(episodes);
                            }
                        }

                        // Posted only after every history has been processed, so the callback
                        // never sees a partly filled list.
                        executorService.execute(() -> {
                            if (callback != null) callback.onSuccess(histories);
                        });
                    } else {
                        executorService.execute(() -> {
                            if (callback != null) callback.onError("Empty response");
                        });
                    }
                } catch (Exception e) {
                    String error = "Failed to parse history response: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                }
            }
        });
    }

    public void getContinueWatching(String accessToken, int episodeId,
                                    MovieApiService.ApiCallback<ContinueWatchingResponse> callback) {
        // The token check runs synchronously on the caller's thread and reports a fixed
        // not-logged-in message before any network work.
        if (accessToken == null || accessToken.isEmpty()){
            if (callback != null) callback.onError("Chưa đăng nhập");
            return;
        }

        // episodeId is an int, so the path needs no encoding, e.g. 42 gives
        // ".../histories/continue-watching/42".
        String url = BASE_URL + "/api/v1/histories/continue-watching/" + episodeId;

        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer " + accessToken)
                .build();

        // Enqueued from the caller's thread; every outcome below is posted to the worker thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "ContinueWatching API failed: " + e.getMessage();
                Log.e(TAG, error, e);
                executorService.execute(() -> {
                    if (callback != null) callback.onError(error);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    String error = "ContinueWatching API failed with code: " + response.code();
                    Log.e(TAG, error);
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                    return;
                }

                try {
                    // A null or empty body becomes an "Empty response" error instead of a null
                    // success.
                    String responseBody = response.body() != null ? response.body().string() : null;
                    if (responseBody != null && !responseBody.isEmpty()) {
                        ContinueWatchingResponse cwResponse = gson.fromJson(responseBody, ContinueWatchingResponse.class);
                        executorService.execute(() -> {
                            if (callback != null) callback.onSuccess(cwResponse);
                        });
                    } else {
                        executorService.execute(() -> {
                            if (callback != null) callback.onError("Empty response");
                        });
                    }
                } catch (Exception e) {
                    String error = "Failed to parse continue-watching response: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                }
            }
        });
    }

    /**
     * POSTs a playback position for one episode. Success carries no data, so onSuccess receives
     * null. A missing token is rejected synchronously, like getContinueWatching.
     */
    public void saveHistory(String accessToken, int episodeId, double currentTime,
                            double duration, MovieApiService.ApiCallback<Void> callback) {
        if (accessToken == null || accessToken.isEmpty()) {
            if (callback != null) callback.onError("Chưa đăng nhập");
            return;
        }

        String url = BASE_URL + "/api/v1/histories";

        // For episode 42 at 125.5 of 1800.0 seconds the body is
        // {"episodeId":42,"currentTime":125.5,"duration":1800.0}; Gson writes whole doubles with
        // ".0".
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("episodeId", episodeId);
        body.addProperty("currentTime", currentTime);
        body.addProperty("duration", duration);

        // toJson on a JsonObject gives compact text; the JSON media type sets the body's content
        // type.
        RequestBody requestBody = RequestBody.create(gson.toJson(body), JSON);

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Authorization", "Bearer " + accessToken)
                .addHeader("Content-Type", "application/json")
                .build();

        // Enqueued from the caller's thread; each outcome is posted to the worker thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Save history failed: " + e.getMessage(), e);
                executorService.execute(() -> {
                    // The bare IOException message is passed on, so it can be null.
                    if (callback != null) callback.onError(e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close(); // the body is not read: closing gives the connection back
                // The status code stays readable after close because it comes from the status
                // line, not the body.
                if (!response.isSuccessful()) {
                    String error = "Save history failed: " + response.code();
                    Log.e(TAG, "Save history API failed with code: " + response.code());
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                    return;
                }

                executorService.execute(() -> {
                    // With a Void type argument, null is the only possible success value.
                    if (callback != null) callback.onSuccess(null);
                });
            }
        });
    }

    /**
     * Check TV auth info
     * @param code Authentication code from TV request
     * @param callback Callback to handle response
     */
    public void checkTvAuthInfo(String code, InfoCallback callback) {
        try {
            executorService.execute(() -> {
                try {
                    // As in checkTvAuthStatus, the code is appended unencoded and a null code
                    // becomes "/null".
                    String url = BASE_URL + INFO_TV_AUTH_ENDPOINT + "/" + code;
                    Log.d(TAG, "Calling API GET: " + url);

                    Request request = new Request.Builder()
                            .url(url)
                            .get()
                            .addHeader("Accept", "application/json")
                            .build();

                    // Callbacks run directly on OkHttp's thread, matching the other two TV
                    // authorization calls.
                    httpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, "Info API call failed", e);
                            if (callback != null) {
                                callback.onError(e.getMessage());
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Non-2xx status: the body is closed unread and the message combines
                            // status code and reason phrase.
                            if (!response.isSuccessful()) {
                                response.close();
                                String error = "Info API error: " + response.code() + " - " + response.message();
                                Log.e(TAG, error);
                                if (callback != null) {
                                    callback.onError(error);
                                }
                                return;
                            }

                            try {
                                String responseBody = response.body().string();
                                Log.d(TAG, "Info API response: " + responseBody);

                                // An empty body yields a null infoResponse passed to onSuccess;
                                // malformed JSON ends in onError.
                                AuthTvInfoResponse infoResponse = gson.fromJson(responseBody, AuthTvInfoResponse.class);

                                if (callback != null) {
                                    callback.onSuccess(infoResponse);
                                }

                            } catch (Exception e) {
                                Log.e(TAG, "Failed to parse info response", e);
                                if (callback != null) {
                                    callback.onError("Failed to parse info response: " + e.getMessage());
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Error creating info request", e);
                    if (callback != null) {
                        callback.onError("Error creating info request: " + e.getMessage());
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "checkTvAuthInfo task rejected (Expected during shutdown)");
        }
    }

    /**
     * Get device name for TV auth
     * @param context Application context
     * @return Device name
     */
    public static String getDeviceName(Context context) {
        // All three values come from the static Build fields, so the result is the same on every
        // call on a device.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String device = Build.DEVICE;

        // Try to get a user-friendly name
        String deviceName = manufacturer + " " + model;

        // The concatenation is blank only if manufacturer and model are both empty, since "" + " "
        // + "" trims to ""; then the code falls back to Build.DEVICE.
        if (deviceName.trim().isEmpty()) {
            deviceName = device;
        }

        // Final fallback when Build.DEVICE is also empty, so the method does not return a blank
        // name.
        if (deviceName.trim().isEmpty()) {
            deviceName = "Android TV";
        }

        return deviceName;
    }

    /**
     * A missing token is reported synchronously on the caller's thread. The request is built on
     * the worker thread and the result is posted back to it. After shutdown() the request is
     * dropped.
     */
    public void getBookmarksMovies(
            int page,
            int limit,
            String accessToken,
            BookmarksMovieCallback callback
    ) {
        // Empty and null tokens are both rejected before any work is queued.
        if (accessToken == null || accessToken.isEmpty()) {
            if (callback != null) callback.onError("No access token");
            return;
        }

        // URL
        String url = BASE_URL + "/api/v1/users/bookmarks/movie"
                + "?page=" + page
                + "&limit=" + limit;

        // The request is built on the worker thread, so it starts only after earlier tasks on this
        // service's worker finish.
        executorService.execute(() -> {
            try {
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("Authorization", "Bearer " + accessToken)
                        .build();

                Log.d(TAG, "Calling API GET: " + url);

                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Posted back to the worker; the message can be null when the IOException
                        // has none.
                        executorService.execute(() -> {
                            if (callback != null) callback.onError(e.getMessage());
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            // The lambda reads response.code() later on the worker; this still
                            // works after close because the code is not part of the body.
                            executorService.execute(() -> {
                                if (callback != null)
                                    callback.onError("API call failed with code: " + response.code());
                            });
                            return;
                        }

                        // The body is read to text, which also closes it, before the emptiness
                        // check below.
                        String jsonString = response.body() != null ? response.body().string() : null;

                        if (jsonString != null && !jsonString.isEmpty()) {
                            try {
                                // Parse từ { "data": [...], "meta": {...} }
                                JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();

                                // Parse list movie từ jsonObject.get("data")
                                List<Movie> movieList = gson.fromJson(
                                        jsonObject.getAsJsonArray("data"),
                                        new TypeToken<List<Movie>>() {}.getType()
                                );

                                // Parse meta
                                JsonObject metaObject = jsonObject.getAsJsonObject("meta");
                                // Example meta {"page":2,"totalPages":5} gives currentPage 2 and
                                // total 5; a missing "meta", "page" or "totalPages" throws
                                // NullPointerException and becomes a "Parse error". A missing
                                // "data" array makes Gson return null, so the movie list passed on
                                // can be null.
                                int currentPage = metaObject.get("page").getAsInt();
                                int total = metaObject.get("totalPages").getAsInt();

                                // Gói lại thành 1 object để trả về callback
                                MoviePaginationResponse data = new MoviePaginationResponse(movieList, currentPage, total);

                                // Only a fully built pagination object is posted; any exception
                                // above skips this and posts a parse error.
                                executorService.execute(() -> {
                                    if (callback != null) callback.onSuccess(data);
                                });

                            } catch (Exception e) {
                                // Lỗi parse JSON
                                executorService.execute(() -> {
                                    if (callback != null) callback.onError("Parse error: " + e.getMessage());
                                });
                            }
                        } else {
                            executorService.execute(() -> {
                                if (callback != null) callback.onError("Empty response");
                            });
                        }
                    }
                });
            } catch (Exception e) {
                // Already on the worker thread here, so the callback is called directly, without
                // another post.
                if (callback != null) callback.onError("Error creating request: " + e.getMessage());
            }
        });
    }
    /**
     * Same flow as getBookmarksMovies, against the actor bookmarks path, with entries parsed as
     * Cast into CastPaginationResponse.
     */
    public void getBookmarksActors(
            int page,
            int limit,
            String accessToken,
            BookmarksActorCallback callback
    ) {
        if (accessToken == null || accessToken.isEmpty()) {
            if (callback != null) callback.onError("No access token");
            return;
        }

        // Build URL
        String url = BASE_URL + "/api/v1/users/bookmarks/actor"
                + "?page=" + page
                + "&limit=" + limit;

        // As with movie bookmarks, the request is built on the worker and queues behind earlier
        // tasks.
        executorService.execute(() -> {
            try {
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("Authorization", "Bearer " + accessToken)
                        .build();

                Log.d(TAG, "Calling API GET: " + url);

                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network failures are posted to the worker, so they arrive on the same
                        // thread as successes.
                        executorService.execute(() -> {
                            if (callback != null) callback.onError(e.getMessage());
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            executorService.execute(() -> {
                                if (callback != null)
                                    callback.onError("API call failed with code: " + response.code());
                            });
                            return;
                        }

                        String jsonString = response.body() != null ? response.body().string() : null;

                        if (jsonString != null && !jsonString.isEmpty()) {
                            try {
                                // Parse từ { "data": [...], "meta": {...} }
                                JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();

                                // Parse list cast từ jsonObject.get("data")
                                List<Cast> castList = gson.fromJson(
                                        jsonObject.getAsJsonArray("data"),
                                        new TypeToken<List<Cast>>() {}.getType()
                                );

                                // Parse meta
                                JsonObject metaObject = jsonObject.getAsJsonObject("meta");
                                // A missing "meta" or missing keys throw and become a "Parse
                                // error"; a missing "data" array yields a null cast list.
                                int currentPage = metaObject.get("page").getAsInt();
                                int total = metaObject.get("totalPages").getAsInt();

                                // Gói lại thành 1 object để trả về callback
                                CastPaginationResponse data = new CastPaginationResponse(castList, currentPage, total);

                                executorService.execute(() -> {
                                    if (callback != null) callback.onSuccess(data);
                                });

                            } catch (Exception e) {
                                // Lỗi parse JSON
                                executorService.execute(() -> {
                                    if (callback != null) callback.onError("Parse error: " + e.getMessage());
                                });
                            }
                        } else {
                            executorService.execute(() -> {
                                if (callback != null) callback.onError("Empty response");
                            });
                        }
                    }
                });
            } catch (Exception e) {
                // Runs on the worker thread, reporting failures such as an invalid URL directly.
                if (callback != null) callback.onError("Error creating request: " + e.getMessage());
            }
        });
    }


    /**
     * Unlike the bookmark calls, the response is a bare JSON array with no pagination wrapper. A
     * null or empty token is rejected synchronously.
     */
    public void getPlaylists(
            String accessToken,
            PlaylistCallback callback
    ) {
        if (accessToken == null || accessToken.isEmpty()) {
            if (callback != null) callback.onError("No access token");
            return;
        }

        String url = BASE_URL + "/api/v1/watchlist/with-movie";

        // The request is built on the worker, queuing behind earlier tasks on this service.
        executorService.execute(() -> {
            try {
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("Authorization", "Bearer " + accessToken)
                        .build();

                Log.d(TAG, "Calling API GET: " + url);

                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        executorService.execute(() -> {
                            if (callback != null) callback.onError(e.getMessage());
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            // The body is closed unread; the status code read later on the worker
                            // is still available.
                            response.close();
                            executorService.execute(() -> {
                                if (callback != null)
                                    callback.onError("API call failed with code: " + response.code());
                            });
                            return;
                        }

                        String jsonString = response.body() != null ? response.body().string() : null;

                        if (jsonString != null && !jsonString.isEmpty()) {
                            try {

                                // The whole body must be a JSON array: "[]" gives an empty list,
                                // while a top-level object throws and becomes a "Parse error".
                                List<Playlist> playlistList = gson.fromJson(
                                        jsonString,
                                        new TypeToken<List<Playlist>>() {}.getType()
                                );

                                executorService.execute(() -> {
                                    if (callback != null) callback.onSuccess(playlistList);
                                });

                            } catch (Exception e) {
                                executorService.execute(() -> {
                                    if (callback != null) callback.onError("Parse error: " + e.getMessage());
                                });
                            }
                        } else {
                            executorService.execute(() -> {
                                if (callback != null) callback.onError("Empty response");
                            });
                        }
                    }
                });
            } catch (Exception e) {
                // Already on the worker thread, so the error is delivered directly.
                if (callback != null) callback.onError("Error creating request: " + e.getMessage());
            }
        });
    }
    /**
     * Shutdown the executor service
     */
    public void shutdown() {
        // Queued tasks still run and in-flight OkHttp calls still finish; what they post to the
        // executor afterwards is dropped.
        executorService.shutdown();
    }
}
