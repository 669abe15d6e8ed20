/*
 * Client for a movie catalogue HTTP API. Each public method builds a GET or JSON POST request
 * against BASE_URL and sends it asynchronously through one OkHttpClient. The reply is parsed with
 * Gson, often after org.json picks a nested array or object out of a wrapper, and the outcome is
 * reported through an ApiCallback. Most handlers pass their onSuccess or onError call to a
 * single-thread executor, so results reach callers one at a time, in the order the handlers
 * submitted them, on that worker thread rather than the Android main thread. The nested static
 * classes are the parsed reply shapes: Gson fills most of them, while getCastBySlug and
 * getEpisodeEmbed set their fields one by one, and getEpisodeEmbed runs the hex XOR routine on the
 * episode's encrypted URL. User-specific calls attach a Bearer token when one is given, and
 * shutdown stops the worker thread that delivers results.
 */
package com.tv.rophimm.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tv.rophimm.common.MovieType;
import com.tv.rophimm.common.OrderType;
import com.tv.rophimm.common.SubtitleType;
import com.tv.rophimm.model.AppHomeResponse;
import com.tv.rophimm.model.Cast;
import com.tv.rophimm.model.CheckVersionResponse;
import com.tv.rophimm.model.Episode;
import com.tv.rophimm.model.Genre;
import com.tv.rophimm.model.HomepageListsResponse;
import com.tv.rophimm.model.Media;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.model.MoviePaginationResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieApiService {
    private static final String TAG = "MovieApiService";
    /**
     * Read from the system property once per instance, at construction; without the property the
     * default host is used. Every URL below is this value with a path that starts with a slash
     * appended, so a value ending in a slash would produce a double slash in every request.
     */
    private final String BASE_URL = System.getProperty("rophimm.moviesApiUrl", "https://movies-api.example");

    /**
     * Static and public, so every instance of this class and any other class share and change the
     * same two lists. ArrayList does no locking of its own, so callers on different threads have
     * to coordinate their access.
     */
    public static final List<Integer> bookmarkedMovieIds = new ArrayList<>();
    public static final List<Integer> bookmarkedActorIds = new ArrayList<>();
    /**
     * Static flag that goes with the two lists above. It starts false, and any class can read or
     * set it.
     */
    public static boolean isBookmarksLoaded = false;
    
    /**
     * One client per instance, and every request in this class goes through it, so all calls share
     * its connection pool and dispatcher threads.
     */
    private final OkHttpClient httpClient;
    /**
     * Gson with default settings fills fields by their Java names, private ones included, and uses
     * no naming policy. Field names in the reply classes must therefore match the JSON keys
     * exactly, and keys without a matching field are ignored.
     */
    private final Gson gson;
    /**
     * A single worker thread runs every queued callback invocation one at a time, in submission
     * order. A slow callback therefore delays the results of every later request made through this
     * instance.
     */
    private final ExecutorService executorService;
    
    /**
     * Result channel for every request method. A handler calls onSuccess with the parsed value or
     * onError with a message. Delivery happens on the worker thread, except for checkVersion,
     * which calls back from the HTTP client's thread, and the empty-id error in upviewMovie, which
     * arrives on the caller's own thread.
     */
    public interface ApiCallback<T> {
        void onSuccess(T result);
        void onError(String error);
    }
    
    // Cast Detail Response
    public static class CastDetailResponse {
        /**
         * getCastBySlug assigns these three fields directly. Both lists are set to empty lists
         * when their arrays are missing, while actor stays null when no actor object is found at
         * the root or under result.
         */
        private Cast actor;
        private List<Movie> movies;
        private List<Cast> relatedActors;
        
        public Cast getActor() { return actor; }
        public List<Movie> getMovies() { return movies; }
        public List<Cast> getRelatedActors() { return relatedActors; }
    }
    
    // Movie Detail Response
    public static class MovieDetailResponse {
        /**
         * Filled by getMovieBySlug, which always assigns both fields. relatedMovies is an empty
         * list, not null, when the reply carries no related array.
         */
        private Movie movie;
        private List<Movie> relatedMovies;
        
        public Movie getMovie() { return movie; }
        public void setMovie(Movie movie) { this.movie = movie; }
        
        public List<Movie> getRelatedMovies() { return relatedMovies; }
        public void setRelatedMovies(List<Movie> relatedMovies) { this.relatedMovies = relatedMovies; }
    }

    // Movie Relations Response
    public static class MovieRelationsResponse {
        /**
         * getMovieRelations leaves any of these null when its key is missing or not an array. The
         * exception is directors, which parseDirectors returns as a list in every case, possibly
         * empty.
         */
        private List<com.tv.rophimm.model.Cast> directors;
        private List<com.tv.rophimm.model.Cast> actors;
        private List<com.tv.rophimm.model.Genre> regions;
        private List<com.tv.rophimm.model.Genre> studios;
        private List<com.tv.rophimm.model.Genre> networks;
        private List<com.tv.rophimm.model.Media> medias;

        public List<com.tv.rophimm.model.Cast> getDirectors() { return directors; }
        public void setDirectors(List<com.tv.rophimm.model.Cast> directors) { this.directors = directors; }

        public List<com.tv.rophimm.model.Cast> getActors() { return actors; }
        public void setActors(List<com.tv.rophimm.model.Cast> actors) { this.actors = actors; }

        /**
         * Regions, studios and networks reuse the Genre shape, so Gson keeps only the keys that
         * Genre declares and drops everything else in each element.
         */
        public List<com.tv.rophimm.model.Genre> getRegions() { return regions; }
        public void setRegions(List<com.tv.rophimm.model.Genre> regions) { this.regions = regions; }

        public List<com.tv.rophimm.model.Genre> getStudios() { return studios; }
        public void setStudios(List<com.tv.rophimm.model.Genre> studios) { this.studios = studios; }

        public List<com.tv.rophimm.model.Genre> getNetworks() { return networks; }
        public void setNetworks(List<com.tv.rophimm.model.Genre> networks) { this.networks = networks; }

        public List<com.tv.rophimm.model.Media> getMedias() { return medias; }
        public void setMedias(List<com.tv.rophimm.model.Media> medias) { this.medias = medias; }
    }

    // Episode Embed Response
    public static class EpisodeEmbedResponse {
        /**
         * getEpisodeEmbed sets these fields one at a time from the reply's data object. Each
         * object field stays null when its key is absent or not an object, and tag falls back to
         * an empty string.
         */
        private Episode episode;
        private Movie movie;
        private Episode nextEpisode;
        private List<OtherServer> otherServers;
        private String tag;
        /**
         * Not part of the JSON reply. getEpisodeEmbed stores here the output of hexXorDecrypt
         * applied to the episode's encrypted URL, and the field stays null when that URL is
         * missing or empty.
         */
        private String decryptedUrl;

        public Episode getEpisode() { return episode; }
        public Movie getMovie() { return movie; }
        public Episode getNextEpisode() { return nextEpisode; }
        public String getTag() { return tag; }
        public String getDecryptedUrl() { return decryptedUrl; }
        public void setDecryptedUrl(String url) { decryptedUrl = url; }

        /**
         * Returns a new empty list when nothing was parsed, so callers can iterate without a null
         * check. Adding to that empty list changes nothing stored in this object.
         */
        public List<OtherServer> getOtherServers() {
            return otherServers != null ? otherServers : new ArrayList<>();
        }
        
        public void setOtherServers(List<OtherServer> otherServers) { this.otherServers = otherServers; }
    }

    /**
     * Gson builds one of these per element of the otherServer array. config holds raw text and is
     * not parsed anywhere in this class.
     */
    public static class OtherServer {
        private int id;
        private String server;
        private String link;
        private String encrypted_url; // Snake case as in JSON
        private String config; // JSON string

        public int getId() { return id; }
        public String getServer() { return server; }
        public String getLink() { return link; }
        public String getEncrypted_url() { return encrypted_url; }
        public String getConfig() { return config; }
    }
    
    /**
     * Gson reply for getBookmarks. A missing or null array comes back from either getter as a
     * fresh empty list, never null.
     */
    public static class BookmarkResponse {
        private List<Integer> movieIds;
        private List<Integer> actorIds;

        public List<Integer> getMovieIds() { return movieIds != null ? movieIds : new ArrayList<>(); }
        public List<Integer> getActorIds() { return actorIds != null ? actorIds : new ArrayList<>(); }
    }

    /**
     * Gson reply for checkWatchlist. status and message are kept as the server sent them, and
     * getData substitutes a fresh empty list for a missing array.
     */
    public static class CheckWatchlistResponse {
        private boolean status;
        private String message;
        private List<WatchlistItem> data;

        public boolean isStatus() { return status; }
        public String getMessage() { return message; }
        public List<WatchlistItem> getData() { return data != null ? data : new ArrayList<>(); }
    }

    /**
     * One watchlist entry inside the checkWatchlist reply. Gson can build it through the
     * no-argument constructor; the three-argument constructor leaves totalMovies at 0.
     */
    public static class WatchlistItem {
        private int id;
        private String name;
        private boolean check;
        private int totalMovies;

        public WatchlistItem() {}

        public WatchlistItem(int id, String name, boolean check) {
            this.id = id;
            this.name = name;
            this.check = check;
        }

        public int getId() { return id; }
        public String getName() { return name; }
        public boolean isCheck() { return check; }
        public int getTotalMovies() { return totalMovies; }
    }

    /**
     * Has getters only, so an instance can only be filled reflectively, as Gson does. currentTime
     * and duration are doubles, so fractional values are kept as sent.
     */
    public static class HistoryEpisode {
        private int episodeId;
        private String name;
        private double currentTime;
        private double duration;

        public int getEpisodeId() { return episodeId; }
        public String getName() { return name; }
        public double getCurrentTime() { return currentTime; }
        public double getDuration() { return duration; }
    }

    /**
     * One record in the list returned by getMovieHistory. episodesData, createdAt and updatedAt
     * are kept as plain strings; this class neither parses the JSON text nor converts the
     * timestamps to dates.
     */
    public static class MovieHistory {
        private int id;
        private int userId;
        private int movieId;
        private String episodesData; // JSON String
        private String createdAt;
        private String updatedAt;

        public int getId() { return id; }
        public int getUserId() { return userId; }
        public int getMovieId() { return movieId; }
        public String getEpisodesData() { return episodesData; }
        public String getCreatedAt() { return createdAt; }
        public String getUpdatedAt() { return updatedAt; }
    }
    
    /**
     * Each instance owns its own HTTP client and its own worker thread. The worker thread keeps
     * running until shutdown is called.
     */
    public MovieApiService() {
        this.httpClient = new OkHttpClient();
        this.gson = new GsonBuilder().create();
        this.executorService = Executors.newSingleThreadExecutor();
    }
    
    /**
     * Get app home data
     */
    public void getAppHome(ApiCallback<AppHomeResponse> callback) {
        // The item count is fixed at 20, and this endpoint is called without a page parameter.
        String url = BASE_URL + "/api/v1/apps/home?limit=20";
        Log.d(TAG, "Calling API: " + url);
        
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        
        // enqueue returns at once. OkHttp later calls onFailure or onResponse on one of its
        // dispatcher threads, and those handlers only parse the reply and pass the outcome to the
        // worker thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers transport failures such as no connection, a timeout or a cancelled call.
                // e.getMessage() can be null, and string concatenation then shows the text null
                // inside the message.
                String error = "API call failed: " + e.getMessage();
                Log.e(TAG, error, e);
                executorService.execute(() -> {
                    // A null callback is allowed: the request still runs, and its result is
                    // dropped inside the task on the worker thread.
                    if (callback != null) {
                        callback.onError(error);
                    }
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any status outside 200 to 299 counts as an error. The body is closed unread to
                // release the connection, and code() still answers afterwards because the status
                // line has already been parsed.
                if (!response.isSuccessful()) {
                    response.close();
                    String error = "API call failed with code: " + response.code();
                    Log.e(TAG, error);
                    executorService.execute(() -> {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    });
                    return;
                }
                
                try {
                    // string() reads the whole body into memory and closes it, so it can be called
                    // only once for a given response.
                    String responseBody = response.body() != null ? response.body().string() : null;
                    // At most the first 200 characters are logged, and the three dots are appended
                    // even when the body is shorter. A 50-character body is therefore logged in
                    // full followed by three dots.
                    Log.d(TAG, "App home API response: " + (responseBody != null ? responseBody.substring(0, Math.min(200, responseBody.length())) + "..." : "null"));
                    // An empty body is reported as an error before Gson sees it, because Gson
                    // returns null for empty input and null would otherwise reach onSuccess.
                    if (responseBody == null || responseBody.isEmpty()) {
                        executorService.execute(() -> {
                            if (callback != null) {
                                callback.onError("Empty response");
                            }
                        });
                        return;
                    }
                    
                    // Gson maps the whole body onto AppHomeResponse. Missing keys leave fields at
                    // their defaults, and malformed JSON throws into the catch below. A body that
                    // is the literal null produces a null object, which is passed to onSuccess.
                    AppHomeResponse data = gson.fromJson(responseBody, AppHomeResponse.class);
                    executorService.execute(() -> {
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    });
                } catch (Exception e) {
                    // Any exception raised while reading or parsing, including an IOException from
                    // string(), ends here as a single onError call.
                    String error = "Failed to parse response: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Get homepage lists
     */
    public void getHomepageLists(int limit, int page, ApiCallback<HomepageListsResponse> callback) {
        // limit and page are placed into the query exactly as given, with no range check, so
        // values such as 0 or negative numbers are sent unchanged.
        String url = BASE_URL + "/api/v1/lists/homepageLists?limit=" + limit + "&page=" + page;
        Log.d(TAG, "Calling API: " + url);
        
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "API call failed: " + e.getMessage();
                Log.e(TAG, error, e);
                executorService.execute(() -> {
                    if (callback != null) {
                        callback.onError(error);
                    }
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    String error = "API call failed with code: " + response.code();
                    Log.e(TAG, error);
                    executorService.execute(() -> {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    });
                    return;
                }
                
                try {
                    String responseBody = response.body() != null ? response.body().string() : null;
                    Log.d(TAG, "HomepageLists API response: " + (responseBody != null ? responseBody.substring(0, Math.min(200, responseBody.length())) + "..." : "null"));
                    if (responseBody == null || responseBody.isEmpty()) {
                        executorService.execute(() -> {
                            if (callback != null) {
                                callback.onError("Empty response");
                            }
                        });
                        return;
                    }
                    
                    // Unlike getGenres, this reply is mapped as one whole object rather than
                    // picked out of a wrapper key.
                    HomepageListsResponse data = gson.fromJson(responseBody, HomepageListsResponse.class);
                    
                    executorService.execute(() -> {
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    });
                } catch (Exception e) {
                    String error = "Failed to parse response: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    });
                }
            }
        });
    }


    
    /**
     * Get all genres/categories
     * Returns List<Genre> (already mapped)
     */
    public void getGenres(ApiCallback<List<Genre>> callback) {
        // Asks for up to 100 categories in a single page; this method never requests a second
        // page.
        String url = BASE_URL + "/api/v1/categories?limit=100";
        Log.d(TAG, "Calling API: " + url);
        
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "API call failed: " + e.getMessage();
                Log.e(TAG, error, e);
                // Every hand-off in this method is wrapped, so a rejection by an executor that has
                // been shut down is swallowed. In that case the callback receives neither
                // onSuccess nor onError.
                try {
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                } catch (Exception ex) { /* ignore */ }
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    // Unlike getAppHome, this path does not log the failed status code before
                    // reporting it.
                    String error = "API failed with code: " + response.code();
                    try {
                        executorService.execute(() -> {
                            if (callback != null) callback.onError(error);
                        });
                    } catch (Exception ex) { /* ignore */ }
                    return;
                }
                
                // Declared final outside the try so that the success hand-off after it can capture
                // the list. The try block either assigns it or returns.
                final List<Genre> genres;
                try {
                    String responseBody = response.body() != null ? response.body().string() : null;
                    if (responseBody == null || responseBody.isEmpty()) {
                        try {
                            executorService.execute(() -> {
                                if (callback != null) callback.onError("Empty response");
                            });
                        } catch (Exception ex) { /* ignore */ }
                        return;
                    }
                    
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    // The categories sit under the data key. getJSONArray throws if that key is
                    // missing or does not hold an array, and the catch reports this as a parse
                    // error.
                    JSONArray resultArray = jsonResponse.getJSONArray("data");
                    // Arrays.asList wraps the parsed array in a fixed-size list: elements can be
                    // replaced, but add or remove throws UnsupportedOperationException. The movie
                    // and cast methods copy into an ArrayList instead.
                    genres = Arrays.asList(gson.fromJson(resultArray.toString(), Genre[].class));
                } catch (Exception e) {
                    String error = "Failed to parse genres: " + e.getMessage();
                    Log.e(TAG, error, e);
                    try {
                        executorService.execute(() -> {
                            if (callback != null) callback.onError(error);
                        });
                    } catch (Exception ex) { /* ignore */ }
                    return;
                }
                
                try {
                    // Success is handed off outside the parsing try, so a failed hand-off cannot
                    // be misreported to the caller as a genre parse error.
                    executorService.execute(() -> {
                        if (callback != null) callback.onSuccess(genres);
                    });
                } catch (Exception ex) { /* ignore */ }
            }
        });
    }
    
    /**
     * Get movies by category with filters
     * @param slug Category slug
     * @param page Page number
     * @param order Sort order
     * @param subtitleType Subtitle type
     * @param movieType Movie type
     * @param callback Callback with PaginationResponse containing movies list and pagination info
     */
    public void getMoviesByCategory(String slug, int page, OrderType order, 
                                    SubtitleType subtitleType, MovieType movieType, 
                                    ApiCallback<MoviePaginationResponse> callback) {
        // slug is appended unencoded, so it must already be valid inside a URL path. Each enum is
        // written through its toString(), and a null enum or slug becomes the text null. For
        // example, slug action with page 2 produces
        // /api/v1/movies/by-category/action?limit=49&page=2 followed by the three filters. Pages
        // hold 49 movies.
        String url = BASE_URL + "/api/v1/movies/by-category/" + slug + "?limit=49&page=" + page + 
                     "&order=" + order + "&subtitleType=" + subtitleType + "&movieType=" + movieType;
        Log.d(TAG, "Calling API: " + url);
        
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "API call failed: " + e.getMessage();
                Log.e(TAG, error, e);
                executorService.execute(() -> {
                    if (callback != null) callback.onError(error);
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    String error = "API failed with code: " + response.code();
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                    return;
                }
                
                try {
                    // The status was checked above, so from here on the only failures are an empty
                    // body and parse errors.
                    String responseBody = response.body() != null ? response.body().string() : null;
                    if (responseBody == null || responseBody.isEmpty()) {
                        executorService.execute(() -> {
                            if (callback != null) callback.onError("Empty response");
                        });
                        return;
                    }
                    
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    // This endpoint puts the movie array directly under result, unlike
                    // getMoviesByTopic, which nests it one level deeper.
                    JSONArray resultArray = jsonResponse.getJSONArray("result");
                    final Movie[] moviesArray = gson.fromJson(resultArray.toString(), Movie[].class);
                    // The array is copied into an ArrayList, so callers get a list that accepts
                    // add and remove.
                    final List<Movie> movies = new ArrayList<>(Arrays.asList(moviesArray));
                    
                    final int currentPage;
                    final int totalPages;
                    // Without meta, the reply is treated as a single page. With meta
                    // {"page":3,"totalPage":7} the response reports page 3 of 7. A meta object
                    // that lacks either key, or holds a non-numeric value there, falls back to 1
                    // for that key alone. A meta that is present but not an object makes
                    // getJSONObject throw.
                    if (jsonResponse.has("meta")) {
                        JSONObject meta = jsonResponse.getJSONObject("meta");
                        currentPage = meta.optInt("page", 1);
                        totalPages = meta.optInt("totalPage", 1);
                    } else {
                        currentPage = 1;
                        totalPages = 1;
                    }
                    
                    final MoviePaginationResponse paginationResponse = 
                        new MoviePaginationResponse(movies, currentPage, totalPages);
                    
                    executorService.execute(() -> {
                        if (callback != null) callback.onSuccess(paginationResponse);
                    });
                } catch (Exception e) {
                    String error = "Failed to parse movies: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                }
            }
        });
    }
    
    /**
     * Get movies by topic/collection with filters
     * @param slug Topic slug
     * @param page Page number
     * @param order Sort order
     * @param subtitleType Subtitle type
     * @param movieType Movie type
     * @param callback Callback with PaginationResponse containing movies list and pagination info
     */
    public void getMoviesByTopic(String slug, int page, OrderType order, 
                                 SubtitleType subtitleType, MovieType movieType, 
                                 ApiCallback<MoviePaginationResponse> callback) {
        // Same query string as getMoviesByCategory, but under the apps path and keyed by topic.
        // The page size is again 49.
        String url = BASE_URL + "/api/v1/apps/movies/by-topic/" + slug + "?limit=49&page=" + page + 
                     "&order=" + order + "&subtitleType=" + subtitleType + "&movieType=" + movieType;
        Log.d(TAG, "Calling API: " + url);
        
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "API call failed: " + e.getMessage();
                Log.e(TAG, error, e);
                executorService.execute(() -> {
                    if (callback != null) callback.onError(error);
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    String error = "API failed with code: " + response.code();
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                    return;
                }
                
                try {
                    String responseBody = response.body() != null ? response.body().string() : null;
                    if (responseBody == null || responseBody.isEmpty()) {
                        executorService.execute(() -> {
                            if (callback != null) callback.onError("Empty response");
                        });
                        return;
                    }
                    
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    // Here result is an object whose movies key holds the array. A result that is
                    // itself an array, or a missing movies key, throws and is reported as a parse
                    // error.
                    JSONObject resultObj = jsonResponse.getJSONObject("result");
                    JSONArray moviesArray = resultObj.getJSONArray("movies");
                    final Movie[] parsedMovies = gson.fromJson(moviesArray.toString(), Movie[].class);
                    final List<Movie> movies = new ArrayList<>(Arrays.asList(parsedMovies));
                    
                    final int currentPage;
                    final int totalPages;
                    // The meta block is read from the top level, beside result, not from inside
                    // it.
                    if (jsonResponse.has("meta")) {
                        JSONObject meta = jsonResponse.getJSONObject("meta");
                        currentPage = meta.optInt("page", 1);
                        totalPages = meta.optInt("totalPage", 1);
                    } else {
                        currentPage = 1;
                        totalPages = 1;
                    }
                    
                    final MoviePaginationResponse paginationResponse = 
                        new MoviePaginationResponse(movies, currentPage, totalPages);
                    
                    executorService.execute(() -> {
                        if (callback != null) callback.onSuccess(paginationResponse);
                    });
                } catch (Exception e) {
                    String error = "Failed to parse movies: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                }
            }
        });
    }
    
    /**
     * Get movies by type
     * @param slug Type slug
     * @param page Page number
     * @param order Sort order
     * @param subtitleType Subtitle type
     * @param callback Callback with PaginationResponse containing movies list and pagination info
     */
    public void getMoviesByType(String slug, int page, OrderType order, 
                               SubtitleType subtitleType, ApiCallback<MoviePaginationResponse> callback) {
        // Unlike the category and topic calls, this one sends no movieType parameter; only order
        // and subtitleType filter the listing.
        String url = BASE_URL + "/api/v1/apps/movies/by-type/" + slug + "?limit=49&page=" + page + 
                     "&order=" + order + "&subtitleType=" + subtitleType;
        Log.d(TAG, "Calling API: " + url);
        
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "API call failed: " + e.getMessage();
                Log.e(TAG, error, e);
                executorService.execute(() -> {
                    if (callback != null) callback.onError(error);
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    String error = "API failed with code: " + response.code();
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                    return;
                }
                
                try {
                    String responseBody = response.body() != null ? response.body().string() : null;
                    if (responseBody == null || responseBody.isEmpty()) {
                        executorService.execute(() -> {
                            if (callback != null) callback.onError("Empty response");
                        });
                        return;
                    }
                    
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    // Same layout as getMoviesByCategory: the movies are a plain array under
                    // result.
                    JSONArray resultArray = jsonResponse.getJSONArray("result");
                    final Movie[] moviesArray = gson.fromJson(resultArray.toString(), Movie[].class);
                    final List<Movie> movies = new ArrayList<>(Arrays.asList(moviesArray));
                    
                    final int currentPage;
                    final int totalPages;
                    if (jsonResponse.has("meta")) {
                        JSONObject meta = jsonResponse.getJSONObject("meta");
                        currentPage = meta.optInt("page", 1);
                        totalPages = meta.optInt("totalPage", 1);
                    } else {
                        currentPage = 1;
                        totalPages = 1;
                    }
                    
                    final MoviePaginationResponse paginationResponse = 
                        new MoviePaginationResponse(movies, currentPage, totalPages);
                    
                    executorService.execute(() -> {
                        if (callback != null) callback.onSuccess(paginationResponse);
                    });
                } catch (Exception e) {
                    String error = "Failed to parse movies: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                }
            }
        });
    }
    
    /**
     * Get movies by language/country
     * @param slug Language slug
     * @param page Page number
     * @param order Sort order
     * @param movieType Movie type
     * @param callback Callback with PaginationResponse containing movies list and pagination info
     */
    public void getMoviesByLanguage(String slug, int page, OrderType order, 
                                   MovieType movieType, ApiCallback<MoviePaginationResponse> callback) {
        // This call sends order and movieType but no subtitleType parameter.
        String url = BASE_URL + "/api/v1/apps/movies/by-language/" + slug + "?limit=49&page=" + page + 
                     "&order=" + order + "&movieType=" + movieType;
        Log.d(TAG, "Calling API: " + url);
        
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "API call failed: " + e.getMessage();
                Log.e(TAG, error, e);
                executorService.execute(() -> {
                    if (callback != null) callback.onError(error);
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    String error = "API failed with code: " + response.code();
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                    return;
                }
                
                try {
                    String responseBody = response.body() != null ? response.body().string() : null;
                    if (responseBody == null || responseBody.isEmpty()) {
                        executorService.execute(() -> {
                            if (callback != null) callback.onError("Empty response");
                        });
                        return;
                    }
                    
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    // The reply layout matches the category listing: result holds the array, and
                    // meta sits at the top level.
                    JSONArray resultArray = jsonResponse.getJSONArray("result");
                    final Movie[] moviesArray = gson.fromJson(resultArray.toString(), Movie[].class);
                    final List<Movie> movies = new ArrayList<>(Arrays.asList(moviesArray));
                    
                    final int currentPage;
                    final int totalPages;
                    if (jsonResponse.has("meta")) {
                        JSONObject meta = jsonResponse.getJSONObject("meta");
                        currentPage = meta.optInt("page", 1);
                        totalPages = meta.optInt("totalPage", 1);
                    } else {
                        currentPage = 1;
                        totalPages = 1;
                    }
                    
                    final MoviePaginationResponse paginationResponse = 
                        new MoviePaginationResponse(movies, currentPage, totalPages);
                    
                    executorService.execute(() -> {
                        if (callback != null) callback.onSuccess(paginationResponse);
                    });
                } catch (Exception e) {
                    String error = "Failed to parse movies: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                }
            }
        });
    }
    
    /**
     * Search movies by keyword
     * @param keyword Search query
     * @param page Page number
     * @param callback Callback with PaginationResponse containing movies list and pagination info
     */
    public void searchMovies(String keyword, int page, ApiCallback<MoviePaginationResponse> callback) {
        // Form-encodes the keyword so that spaces and reserved characters survive in the query
        // string; for example, tom hanks becomes tom+hanks. A null keyword makes encode throw
        // NullPointerException, which the empty catch swallows, so the URL then carries the text
        // null.
        try {
            keyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (Exception ignored) { }
        // Search pages hold 50 results, one more than the 49 used by the browse listings.
        String url = BASE_URL + "/api/v1/movies/search?keyword=" + keyword + "&limit=50&page=" + page;
        Log.d(TAG, "Calling API: " + url);
        
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "API call failed: " + e.getMessage();
                Log.e(TAG, error, e);
                executorService.execute(() -> {
                    if (callback != null) callback.onError(error);
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    String error = "API failed with code: " + response.code();
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                    return;
                }
                
                try {
                    String responseBody = response.body() != null ? response.body().string() : null;
                    if (responseBody == null || responseBody.isEmpty()) {
                        executorService.execute(() -> {
                            if (callback != null) callback.onError("Empty response");
                        });
                        return;
                    }
                    
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    // Search results share the browse layout, with a plain array under result and
                    // an optional meta block at the top level.
                    JSONArray resultArray = jsonResponse.getJSONArray("result");
                    final Movie[] moviesArray = gson.fromJson(resultArray.toString(), Movie[].class);
                    final List<Movie> movies = new ArrayList<>(Arrays.asList(moviesArray));
                    
                    final int currentPage;
                    final int totalPages;
                    if (jsonResponse.has("meta")) {
                        JSONObject meta = jsonResponse.getJSONObject("meta");
                        currentPage = meta.optInt("page", 1);
                        totalPages = meta.optInt("totalPage", 1);
                    } else {
                        currentPage = 1;
                        totalPages = 1;
                    }
                    
                    final MoviePaginationResponse paginationResponse = 
                        new MoviePaginationResponse(movies, currentPage, totalPages);
                    
                    executorService.execute(() -> {
                        if (callback != null) callback.onSuccess(paginationResponse);
                    });
                } catch (Exception e) {
                    // The search path reports its own message, so the log shows which parser
                    // failed.
                    String error = "Failed to parse search results: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                }
            }
        });
    }

    /**
     * Search casts by keyword (/api/v1/actors/search?keyword=...)
     */
    public void searchCasts(String keyword, int page, ApiCallback<List<Cast>> callback) {
        // Same form encoding as searchMovies; for example, a keyword containing an ampersand is
        // sent as %26, so the ampersand does not split the query.
        try {
            keyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (Exception ignored) { }

        // The keyword has already been encoded at this point. Results are requested 50 per page.
        String url = BASE_URL + "/api/v1/actors/search?keyword=" + keyword + "&limit=50&page=" + page;
        Log.d(TAG, "Calling API: " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "API call failed: " + e.getMessage();
                Log.e(TAG, error, e);
                executorService.execute(() -> {
                    if (callback != null) callback.onError(error);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    String error = "API failed with code: " + response.code();
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                    return;
                }

                try {
                    String responseBody = response.body() != null ? response.body().string() : null;
                    if (responseBody == null || responseBody.isEmpty()) {
                        executorService.execute(() -> {
                            if (callback != null) callback.onError("Empty response");
                        });
                        return;
                    }

                    // Three reply shapes are accepted: {"result":{"casts":[...]}},
                    // {"result":[...]} and {"casts":[...]}. Anything else, including a result that
                    // is a string or JSON null, gives an empty array, so the caller gets an empty
                    // list through onSuccess rather than an error.
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    JSONArray castsArray;
                    if (jsonResponse.has("result")) {
                        Object result = jsonResponse.get("result");
                        if (result instanceof JSONObject) {
                            JSONObject resultObj = (JSONObject) result;
                            castsArray = resultObj.optJSONArray("casts");
                            if (castsArray == null) castsArray = new JSONArray();
                        } else if (result instanceof JSONArray) {
                            castsArray = (JSONArray) result;
                        } else {
                            castsArray = new JSONArray();
                        }
                    } else if (jsonResponse.has("casts")) {
                        // getJSONArray throws if casts is present but not an array, and that
                        // becomes a parse error. The result branches above fall back to an empty
                        // array instead of throwing.
                        castsArray = jsonResponse.getJSONArray("casts");
                    } else {
                        castsArray = new JSONArray();
                    }

                    // Gson turns the array's JSON text back into Cast objects; an empty array
                    // gives an empty list.
                    final Cast[] parsedCasts = gson.fromJson(castsArray.toString(), Cast[].class);
                    final List<Cast> casts = new ArrayList<>(Arrays.asList(parsedCasts));
                    executorService.execute(() -> {
                        if (callback != null) callback.onSuccess(casts);
                    });
                } catch (Exception e) {
                    String error = "Failed to parse cast search results: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> {
                        if (callback != null) callback.onError(error);
                    });
                }
            }
        });
    }
    
    /**
     * Get cast detail by slug + related movies filmography
     */
    public void getCastBySlug(String slug, ApiCallback<CastDetailResponse> callback) {
        // slug goes into the path unencoded. This call takes no page or limit parameters, so the
        // filmography arrives in a single reply.
        String url = BASE_URL + "/api/v1/apps/movies/by-actor/" + slug;
        Log.d(TAG, "getCastBySlug: " + url);
        
        Request request = new Request.Builder().url(url).get().build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "Network error: " + e.getMessage();
                Log.e(TAG, error);
                executorService.execute(() -> { if (callback != null) callback.onError(error); });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The HTTP status is not checked, so any body that arrives goes through the
                    // same parsing. An empty body, or text that is not a JSON object, makes the
                    // JSONObject constructor throw into the catch below.
                    String body = response.body() != null ? response.body().string() : "";
                    JSONObject root = new JSONObject(body);
                    
                    CastDetailResponse result = new CastDetailResponse();
                    
                    // Parse actor info — "actor" key at root or inside "result"
                    JSONObject actorObj = root.optJSONObject("actor");
                    if (actorObj == null) {
                        JSONObject resultObj = root.optJSONObject("result");
                        if (resultObj != null) actorObj = resultObj.optJSONObject("actor");
                    }
                    if (actorObj != null) {
                        // The whole actor object is handed to Gson, which keeps only the keys that
                        // Cast declares.
                        result.actor = gson.fromJson(actorObj.toString(), com.tv.rophimm.model.Cast.class);
                    }
                    
                    // Parse movies filmography
                    JSONArray moviesArray = null;
                    // Movies are looked up inside the actor object first and at the root second.
                    // For example, {"result":{"actor":{"movies":[...]}}} finds them inside the
                    // actor, while {"actor":{...},"movies":[...]} falls through to the root array.
                    if (actorObj != null && actorObj.has("movies")) moviesArray = actorObj.optJSONArray("movies");
                    if (moviesArray == null && root.has("movies")) moviesArray = root.optJSONArray("movies");
                    if (moviesArray != null) {
                        Movie[] movies = gson.fromJson(moviesArray.toString(), Movie[].class);
                        result.movies = new ArrayList<>(Arrays.asList(movies));
                    } else {
                        // An empty list rather than null, so the size() call in the log line below
                        // cannot throw.
                        result.movies = new ArrayList<>();
                    }
                    
                    // Parse related actors — "relatedActors" or "casts", inside actor first, then at root
                    JSONArray relatedArray = null;
                    // Both keys inside the actor are tried before either root key. If the actor
                    // has casts and the root has relatedActors, the actor's casts are used.
                    if (actorObj != null) relatedArray = actorObj.optJSONArray("relatedActors");
                    if (relatedArray == null && actorObj != null) relatedArray = actorObj.optJSONArray("casts");
                    if (relatedArray == null) relatedArray = root.optJSONArray("relatedActors");
                    if (relatedArray == null) relatedArray = root.optJSONArray("casts");
                    if (relatedArray != null) {
                        com.tv.rophimm.model.Cast[] actors = gson.fromJson(relatedArray.toString(), com.tv.rophimm.model.Cast[].class);
                        result.relatedActors = new ArrayList<>(Arrays.asList(actors));
                    } else {
                        result.relatedActors = new ArrayList<>();
                    }
                    
                    Log.d(TAG, "CastDetail: actor=" + (result.actor != null ? result.actor.getName() : "null")
                        + ", movies=" + result.movies.size() + ", relatedActors=" + result.relatedActors.size());
                    
                    // All three fields are set by this point; actor may still be null if no actor
                    // object was found.
                    executorService.execute(() -> { if (callback != null) callback.onSuccess(result); });
                    
                } catch (Exception e) {
                    String error = "Failed to parse cast detail: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> { if (callback != null) callback.onError(error); });
                }
            }
        });
    }
    
    /**
     * Check app version for update
     */
    public void checkVersion(int currentVersionCode, ApiCallback<CheckVersionResponse> callback) {
        // The version code becomes the last path segment; for example, 42 produces
        // /api/v1/apps/check-version/42.
        String url = BASE_URL + "/api/v1/apps/check-version/" + currentVersionCode;
        Request request = new Request.Builder().url(url).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            // Unlike the other methods, this one calls back directly on the HTTP client's thread,
            // with no hand-off to the worker thread, so it keeps reporting even after shutdown.
            // The message passed to onError can be null.
            @Override public void onFailure(Call call, IOException e) {
                Log.e(TAG, "checkVersion failed: " + e.getMessage());
                if (callback != null) callback.onError(e.getMessage());
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        response.close();
                        // A non-2xx status is reported as HTTP followed by the code, for example
                        // HTTP 503.
                        if (callback != null) callback.onError("HTTP " + response.code());
                        return;
                    }
                    // body() is used without a null check; if it is missing, the
                    // NullPointerException is caught below and its message is reported. The full
                    // body is logged here, without truncation.
                    String body = response.body().string();
                    Log.d(TAG, "checkVersion response: " + body);
                    // Gson maps the whole body onto CheckVersionResponse; a body that is the
                    // literal null yields a null result, which is passed to onSuccess.
                    CheckVersionResponse result = gson.fromJson(body, CheckVersionResponse.class);
                    if (callback != null) callback.onSuccess(result);
                } catch (Exception e) {
                    Log.e(TAG, "checkVersion parse error: " + e.getMessage());
                    if (callback != null) callback.onError(e.getMessage());
                }
            }
        });
    }

    /**
     * Get movie detail by slug + related movies
     */
    public void getMovieBySlug(String slug, ApiCallback<MovieDetailResponse> callback) {
        // slug goes into the path as given, without encoding.
        String url = BASE_URL + "/api/v1/movies/by-slug/app/" + slug;
        Log.d(TAG, "getMovieBySlug: " + url);
        
        Request request = new Request.Builder().url(url).get().build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "Network error: " + e.getMessage();
                Log.e(TAG, error);
                executorService.execute(() -> { if (callback != null) callback.onError(error); });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body() != null ? response.body().string() : "";
                    // At most 300 characters are logged, with no ellipsis added.
                    Log.d(TAG, "MovieDetail response: " + body.substring(0, Math.min(300, body.length())));
                    
                    JSONObject root = new JSONObject(body);
                    MovieDetailResponse result = new MovieDetailResponse();
                    
                    // Parse movie from root.result, root.movie or root directly
                    JSONObject movieObj = root.optJSONObject("result");
                    if (movieObj == null) movieObj = root.optJSONObject("movie");
                    // Falling back to the root means a bare movie object is accepted as well.
                    // Because of this fallback, any JSON object body yields a Movie, and its
                    // fields stay at their defaults wherever the keys do not match.
                    if (movieObj == null) movieObj = root;
                    result.movie = gson.fromJson(movieObj.toString(), com.tv.rophimm.model.Movie.class);
                    
                    // Parse related movies (at root, else inside the movie object)
                    JSONArray relatedArray = root.optJSONArray("relatedMovies");
                    // When movieObj is the root itself, this second lookup finds nothing new. It
                    // matters only when the movie came from result or movie and carries its own
                    // relatedMovies array.
                    if (relatedArray == null && movieObj.has("relatedMovies")) {
                        relatedArray = movieObj.optJSONArray("relatedMovies");
                    }
                    if (relatedArray != null) {
                        com.tv.rophimm.model.Movie[] relMovies = gson.fromJson(relatedArray.toString(), com.tv.rophimm.model.Movie[].class);
                        result.relatedMovies = new ArrayList<>(Arrays.asList(relMovies));
                    } else {
                        result.relatedMovies = new ArrayList<>();
                    }
                    
                    executorService.execute(() -> { if (callback != null) callback.onSuccess(result); });
                    
                } catch (Exception e) {
                    String error = "Failed to parse movie detail: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> { if (callback != null) callback.onError(error); });
                }
            }
        });
    }
    
    /**
     * Get related movies by movieId — GET /api/v1/movies/related/{movieId}
     */
    public void getRelatedMovies(String movieId, ApiCallback<List<com.tv.rophimm.model.Movie>> callback) {
        // movieId is passed as a string and placed into the path unchanged.
        String url = BASE_URL + "/api/v1/movies/related/" + movieId;
        Log.d(TAG, "getRelatedMovies: " + url);
        
        Request request = new Request.Builder().url(url).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "Network error: " + e.getMessage();
                Log.e(TAG, error);
                executorService.execute(() -> { if (callback != null) callback.onError(error); });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body() != null ? response.body().string() : "";
                    // The body must be a bare JSON array. Gson returns null for an empty body, and
                    // Arrays.asList on a null array throws NullPointerException, so an empty reply
                    // ends in onError rather than an empty list.
                    com.tv.rophimm.model.Movie[] movies = gson.fromJson(body, com.tv.rophimm.model.Movie[].class);
                    List<com.tv.rophimm.model.Movie> related = new ArrayList<>(Arrays.asList(movies));
                    Log.d(TAG, "RelatedMovies: count=" + related.size());
                    executorService.execute(() -> { if (callback != null) callback.onSuccess(related); });
                } catch (Exception e) {
                    String error = "Failed to parse related movies: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> { if (callback != null) callback.onError(error); });
                }
            }
        });
    }

    /**
     * Get movie relations metadata by slug (directors, actors, regions, studios, networks, medias).
     */
    public void getMovieRelations(String slug, ApiCallback<MovieRelationsResponse> callback) {
        // slug is placed into the path unencoded. As in the other detail calls, the status code is
        // not checked before parsing.
        String url = BASE_URL + "/api/v1/movies/relations/by-slug/" + slug;
        Log.d(TAG, "getMovieRelations: " + url);

        Request request = new Request.Builder().url(url).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "Network error: " + e.getMessage();
                Log.e(TAG, error);
                executorService.execute(() -> { if (callback != null) callback.onError(error); });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body() != null ? response.body().string() : "";
                    // Only the first 300 characters of the reply are logged.
                    Log.d(TAG, "Relations response: " + body.substring(0, Math.min(300, body.length())));
                    JSONObject root = new JSONObject(body);

                    JSONObject result = root.optJSONObject("result");
                    // Relations may be wrapped in result or sent at the top level; the key lookups
                    // below all run on whichever object was chosen.
                    JSONObject relationsJson = result != null ? result : root;
                    MovieRelationsResponse relations = new MovieRelationsResponse();

                    // Directors have their own parser because they may arrive either as an array
                    // of objects or as plain text.
                    relations.setDirectors(parseDirectors(relationsJson));
                    JSONArray actorsArray = relationsJson.optJSONArray("actors");
                    // actors falls back to casts, so either key name fills the same field. When
                    // both are missing, the field stays null.
                    if (actorsArray == null) {
                        actorsArray = relationsJson.optJSONArray("casts");
                    }
                    if (actorsArray != null) {
                        com.tv.rophimm.model.Cast[] actors = gson.fromJson(actorsArray.toString(), com.tv.rophimm.model.Cast[].class);
                        relations.setActors(new ArrayList<>(Arrays.asList(actors)));
                    }

                    // regions, studios and networks each stay null when their key is absent or
                    // does not hold an array, because optJSONArray returns null in both cases.
                    JSONArray regionsArray = relationsJson.optJSONArray("regions");
                    if (regionsArray != null) {
                        com.tv.rophimm.model.Genre[] regions = gson.fromJson(regionsArray.toString(), com.tv.rophimm.model.Genre[].class);
                        relations.setRegions(new ArrayList<>(Arrays.asList(regions)));
                    }

                    JSONArray studiosArray = relationsJson.optJSONArray("studios");
                    if (studiosArray != null) {
                        com.tv.rophimm.model.Genre[] studios = gson.fromJson(studiosArray.toString(), com.tv.rophimm.model.Genre[].class);
                        relations.setStudios(new ArrayList<>(Arrays.asList(studios)));
                    }

                    JSONArray networksArray = relationsJson.optJSONArray("networks");
                    if (networksArray != null) {
                        com.tv.rophimm.model.Genre[] networks = gson.fromJson(networksArray.toString(), com.tv.rophimm.model.Genre[].class);
                        relations.setNetworks(new ArrayList<>(Arrays.asList(networks)));
                    }

                    // Media elements are mapped with the Media model, not Genre; as above, a
                    // missing key leaves the field null.
                    JSONArray mediasArray = relationsJson.optJSONArray("medias");
                    if (mediasArray != null) {
                        com.tv.rophimm.model.Media[] medias = gson.fromJson(mediasArray.toString(), com.tv.rophimm.model.Media[].class);
                        relations.setMedias(new ArrayList<>(Arrays.asList(medias)));
                    }

                    executorService.execute(() -> { if (callback != null) callback.onSuccess(relations); });
                } catch (Exception e) {
                    String error = "Failed to parse relations: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> { if (callback != null) callback.onError(error); });
                }
            }
        });
    }

    /**
     * Get list episodes by movieId — GET /api/v1/episodes/by-idMovie/{movieId}
     */
    public void getEpisodesByMovieId(String movieId, ApiCallback<List<com.tv.rophimm.model.Episode>> callback) {
        // movieId goes into the path unencoded, and no paging parameters are sent, so all episodes
        // arrive in one reply.
        String url = BASE_URL + "/api/v1/episodes/by-idMovie/" + movieId;
        Log.d(TAG, "getEpisodesByMovieId: " + url);
        
        Request request = new Request.Builder().url(url).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "Network error: " + e.getMessage();
                Log.e(TAG, error);
                executorService.execute(() -> { if (callback != null) callback.onError(error); });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The status is not checked. An empty body fails both JSON constructors below
                    // and reaches the outer catch.
                    String body = response.body() != null ? response.body().string() : "";
                    List<com.tv.rophimm.model.Episode> episodes = new ArrayList<>();
                    
                    // API trả array trực tiếp
                    JSONArray array;
                    try {
                        // The bare-array form is tried first. The JSONException it raises for an
                        // object body sends control into the object branch.
                        array = new JSONArray(body);
                    } catch (Exception e) {
                        // Nếu không phải array → thử object
                        JSONObject obj = new JSONObject(body);
                        // Keys are tried in the order result, data, episodes, and the first one
                        // that holds an array is used. If none does, array stays null and an empty
                        // list is delivered as success. If the object constructor also throws,
                        // that exception leaves this inner catch and the outer catch reports it.
                        array = obj.optJSONArray("result");
                        if (array == null) array = obj.optJSONArray("data");
                        if (array == null) array = obj.optJSONArray("episodes");
                    }
                    
                    if (array != null) {
                        com.tv.rophimm.model.Episode[] episodeArray = gson.fromJson(array.toString(), com.tv.rophimm.model.Episode[].class);
                        episodes = new ArrayList<>(Arrays.asList(episodeArray));
                    }
                    
                    Log.d(TAG, "Episodes: count=" + episodes.size());
                    // A separate final variable is needed because episodes is reassigned above,
                    // and a lambda can capture only effectively final locals.
                    List<com.tv.rophimm.model.Episode> finalEpisodes = episodes;
                    executorService.execute(() -> { if (callback != null) callback.onSuccess(finalEpisodes); });
                } catch (Exception e) {
                    String error = "Failed to parse episodes: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> { if (callback != null) callback.onError(error); });
                }
            }
        });
    }

    /**
     * Hex XOR decryption performed on client side
     */
    private static final String XOR_KEY = "YOUR_XOR_KEY";

    /**
     * Reads the input two hex digits at a time, turns each pair into a byte value, XORs that value
     * with the key character at the same position modulo the key length, and appends the result as
     * one char. For example, input 20 with key a gives 0x20 XOR 97, that is 32 XOR 97, which is
     * 65, the letter A.
     */
    public static String hexXorDecrypt(String encryptedHex, String key) {
        // Null or empty input, or a null or empty key, returns an empty string instead of
        // throwing, so the result is never null.
        if (encryptedHex == null || encryptedHex.isEmpty() || key == null || key.isEmpty()) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < encryptedHex.length(); i += 2) {
            // Stops before a lone final digit. For a five-digit input, i = 4 fails the test 4 + 2
            // > 5, so the last digit is dropped.
            if (i + 2 > encryptedHex.length()) break;

            String hexPair = encryptedHex.substring(i, i + 2);
            // parseInt accepts upper- and lower-case hex digits. A pair that is not hex, such as
            // zz, throws NumberFormatException, which propagates to the caller.
            int byteVal = Integer.parseInt(hexPair, 16);
            // The key index is the pair index modulo the key length: with a three-character key,
            // the fifth pair (pair index 4) uses key index 4 % 3 = 1.
            int keyVal = key.charAt((i / 2) % key.length());

            int xorVal = byteVal ^ keyVal;
            // Each byte becomes one char on its own, so multi-byte UTF-8 sequences are not
            // combined into single characters.
            result.append((char) xorVal);
        }

        return result.toString();
    }

    /**
     * Up view movie before playback (GET /api/v1/movies/upview/{movieId})
     */
    public void upviewMovie(String movieId, ApiCallback<Void> callback) {
        // Checked before any request is made. An empty or null id is rejected synchronously on the
        // caller's thread, without going through the worker thread.
        if (movieId == null || movieId.isEmpty()) {
            if (callback != null) callback.onError("movieId rỗng");
            return;
        }
        // A plain GET with no body and no token. The id goes into the path unencoded.
        String url = BASE_URL + "/api/v1/movies/upview/" + movieId;
        Request request = new Request.Builder().url(url).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The exception object itself is not logged, only its message.
                Log.e(TAG, "upviewMovie failed: " + e.getMessage());
                executorService.execute(() -> {
                    if (callback != null) callback.onError(e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close(); // the body is not read: closing gives the connection back
                // code() still answers after close. Any 2xx status counts as success, and
                // onSuccess receives null because the result type is Void.
                if (!response.isSuccessful()) {
                    executorService.execute(() -> {
                        if (callback != null) callback.onError("upview failed: " + response.code());
                    });
                    return;
                }
                executorService.execute(() -> {
                    if (callback != null) callback.onSuccess(null);
                });
            }
        });
    }
    
    /**
     * Get episode embed by slug and episodeId
     * GET /embed/tv/{slug}/{episodeId}
     */
    public void getEpisodeEmbed(String slug, String episodeId, ApiCallback<EpisodeEmbedResponse> callback) {
        // Served under /embed/tv rather than /api/v1. slug and episodeId go into the path
        // unencoded.
        String url = BASE_URL + "/embed/tv/" + slug + "/" + episodeId;
        Log.d(TAG, "getEpisodeEmbed: " + url);
        
        Request request = new Request.Builder().url(url).get().build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "Network error: " + e.getMessage();
                Log.e(TAG, error);
                executorService.execute(() -> { if (callback != null) callback.onError(error); });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body() != null ? response.body().string() : "";
                    // Up to 500 characters are logged, more than the other detail calls log.
                    Log.d(TAG, "EpisodeEmbed response: " + body.substring(0, Math.min(500, body.length())));
                    
                    JSONObject root = new JSONObject(body);
                    
                    // Check status
                    boolean status = root.optBoolean("status", false);
                    // A missing status counts as false, so the call fails unless the reply
                    // explicitly says true. The server's message is passed on, or a fixed fallback
                    // text when there is no message.
                    if (!status) {
                        String message = root.optString("message", "Không lấy được thông tin tập phim");
                        executorService.execute(() -> { if (callback != null) callback.onError(message); });
                        return;
                    }
                    
                    // Parse data object
                    JSONObject dataObj = root.optJSONObject("data");
                    // data must be a JSON object; anything else ends the call with an error before
                    // any field of the result is set.
                    if (dataObj == null) {
                        executorService.execute(() -> { if (callback != null) callback.onError("Response data is null"); });
                        return;
                    }
                    
                    EpisodeEmbedResponse result = new EpisodeEmbedResponse();
                    
                    // Parse episode
                    JSONObject episodeObj = dataObj.optJSONObject("episode");
                    if (episodeObj != null) {
                        result.episode = gson.fromJson(episodeObj.toString(), com.tv.rophimm.model.Episode.class);
                    }
                    
                    // Parse movie
                    JSONObject movieObj = dataObj.optJSONObject("movie");
                    if (movieObj != null) {
                        result.movie = gson.fromJson(movieObj.toString(), com.tv.rophimm.model.Movie.class);
                    }
                    
                    // Parse nextEpisode
                    JSONObject nextEpisodeObj = dataObj.optJSONObject("nextEpisode");
                    if (nextEpisodeObj != null) {
                        result.nextEpisode = gson.fromJson(nextEpisodeObj.toString(), com.tv.rophimm.model.Episode.class);
                    }
                    
                    // tag falls back to an empty string when the key is absent.
                    result.tag = dataObj.optString("tag", "");
                    
                    // Parse otherServer
                    try {
                        // Server parse failures are contained here: a malformed otherServer array
                        // is logged and skipped, and the rest of the reply is still delivered. An
                        // empty or missing array leaves otherServers null, which its getter turns
                        // into an empty list.
                        JSONArray serverArray = dataObj.optJSONArray("otherServer");
                        if (serverArray != null && serverArray.length() > 0) {
                            OtherServer[] servers = gson.fromJson(serverArray.toString(), OtherServer[].class);
                            result.setOtherServers(new ArrayList<>(Arrays.asList(servers)));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to parse otherServer: " + e.getMessage(), e);
                    }
                    
                    // Decrypt Video URL
                    if (result.episode != null && result.episode.getEncryptedUrl() != null && !result.episode.getEncryptedUrl().isEmpty()) {
                        String decrypted = hexXorDecrypt(result.episode.getEncryptedUrl(), XOR_KEY);
                        result.setDecryptedUrl(decrypted);
                        Log.d(TAG, "Decrypted URL: " + decrypted);
                    }
                    
                    executorService.execute(() -> { if (callback != null) callback.onSuccess(result); });
                    
                } catch (Exception e) {
                    String error = "Failed to parse episode embed: " + e.getMessage();
                    Log.e(TAG, error, e);
                    executorService.execute(() -> { if (callback != null) callback.onError(error); });
                }
            }
        });
    }

    /**
     * Parse directors from API relations payload.
     * Supports both array format and string format.
     */
    private List<com.tv.rophimm.model.Cast> parseDirectors(JSONObject relationsJson) {
        // Starts as an empty list so that every return path yields a list; a null argument returns
        // it at once.
        List<com.tv.rophimm.model.Cast> directors = new ArrayList<>();
        if (relationsJson == null) {
            return directors;
        }

        // The array form is read from directors first, then from director. For example,
        // {"director":[{...}]} is parsed into Cast objects and returned if it holds at least one
        // element.
        JSONArray directorsArray = relationsJson.optJSONArray("directors");
        if (directorsArray == null) {
            directorsArray = relationsJson.optJSONArray("director");
        }
        if (directorsArray != null) {
            com.tv.rophimm.model.Cast[] parsed = gson.fromJson(directorsArray.toString(), com.tv.rophimm.model.Cast[].class);
            directors = new ArrayList<>(Arrays.asList(parsed));
            // An empty array does not end the search; control falls through to the text forms
            // below.
            if (!directors.isEmpty()) {
                return directors;
            }
        }

        // When no non-empty array was found, the text of "director" (then "directors") becomes the
        // name of a single Cast; an empty array is no text. If both are empty, the result is an
        // empty list, never null.
        String directorText = relationsJson.optJSONArray("director") == null ? relationsJson.optString("director", "") : "";
        // Each string lookup is skipped when that key holds an array, because optString would
        // otherwise return the array's JSON text as a name. For example,
        // {"director":"","directors":"A B"} yields one Cast named A B.
        if (directorText.isEmpty() && relationsJson.optJSONArray("directors") == null) {
            directorText = relationsJson.optString("directors", "");
        }
        if (!directorText.isEmpty()) {
            // Only setName is called on the new Cast; no other field is set here.
            com.tv.rophimm.model.Cast cast = new com.tv.rophimm.model.Cast();
            cast.setName(directorText);
            directors.add(cast);
        }
        return directors;
    }

    // --- User Bookmarks ---

    public void getBookmarks(String accessToken, ApiCallback<BookmarkResponse> callback) {
        // The token is optional. Without it, the request goes out with no Authorization header,
        // and the server's reply decides the outcome.
        String url = BASE_URL + "/api/v1/users/bookmarks";
        Request.Builder reqBuilder = new Request.Builder().url(url).get();
        if (accessToken != null && !accessToken.isEmpty()) {
            // Sent as a standard Bearer token header, with the token text appended after one
            // space.
            reqBuilder.addHeader("Authorization", "Bearer " + accessToken);
        }
        httpClient.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                executorService.execute(() -> { if (callback != null) callback.onError(e.getMessage()); });
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read before the status check, so it is consumed and closed on
                    // both paths. On a non-2xx reply only the status code reaches onError, for
                    // example Status 401.
                    String body = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        executorService.execute(() -> { if (callback != null) callback.onError("Status " + response.code()); });
                        return;
                    }
                    // Gson maps movieIds and actorIds from the top-level object; a missing array
                    // is covered by the getters' empty-list fallback.
                    BookmarkResponse result = gson.fromJson(body, BookmarkResponse.class);
                    executorService.execute(() -> { if (callback != null) callback.onSuccess(result); });
                } catch (Exception e) {
                    executorService.execute(() -> { if (callback != null) callback.onError(e.getMessage()); });
                }
            }
        });
    }

    /**
     * Posts the JSON object {"id": targetId, "type": targetType}, with both values sent as strings
     * exactly as given. In org.json, a null value makes put remove the key, so a null argument
     * leaves that key out of the body.
     */
    public void toggleBookmark(String targetId, String targetType, String accessToken, ApiCallback<Boolean> callback) {
        String url = BASE_URL + "/api/v1/users/bookmarks";
        JSONObject json = new JSONObject();
        // put declares a checked JSONException, which must be caught. It is thrown for a null
        // name, and that cannot happen with these literal keys.
        try { json.put("id", targetId); json.put("type", targetType); } catch (Exception ignored) {}
        
        // The text is encoded with the charset named in the media type, here UTF-8.
        RequestBody requestBody = RequestBody.create(
            json.toString(), MediaType.parse("application/json; charset=utf-8"));
            
        Request.Builder reqBuilder = new Request.Builder().url(url).post(requestBody);
        if (accessToken != null && !accessToken.isEmpty()) {
            reqBuilder.addHeader("Authorization", "Bearer " + accessToken);
        }
        
        httpClient.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                executorService.execute(() -> { if (callback != null) callback.onError(e.getMessage()); });
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        executorService.execute(() -> { if (callback != null) callback.onError("Status " + response.code()); });
                        return;
                    }
                    // The reply must be a bare JSON boolean: true gives true, while false or null
                    // gives false. Malformed or non-boolean JSON throws into the catch below.
                    Boolean result = gson.fromJson(body, Boolean.class);
                    executorService.execute(() -> { if (callback != null) callback.onSuccess(result != null && result); });
                } catch (Exception e) {
                    executorService.execute(() -> { if (callback != null) callback.onError(e.getMessage()); });
                }
            }
        });
    }

    // --- Watchlists ---

    public void checkWatchlist(String movieId, String accessToken, ApiCallback<CheckWatchlistResponse> callback) {
        // movieId goes into the path unencoded; the token is optional, as in getBookmarks.
        String url = BASE_URL + "/api/v1/watchlist/checkWatchlist/" + movieId;
        Request.Builder reqBuilder = new Request.Builder().url(url).get();
        if (accessToken != null && !accessToken.isEmpty()) {
            reqBuilder.addHeader("Authorization", "Bearer " + accessToken);
        }
        httpClient.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                executorService.execute(() -> { if (callback != null) callback.onError(e.getMessage()); });
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        executorService.execute(() -> { if (callback != null) callback.onError("Status " + response.code()); });
                        return;
                    }
                    // Gson maps status, message and data; the getter turns a missing data array
                    // into an empty list.
                    CheckWatchlistResponse result = gson.fromJson(body, CheckWatchlistResponse.class);
                    executorService.execute(() -> { if (callback != null) callback.onSuccess(result); });
                } catch (Exception e) {
                    executorService.execute(() -> { if (callback != null) callback.onError(e.getMessage()); });
                }
            }
        });
    }

    /**
     * Posts {"watchlistId": id, "movieId": movieId}, with watchlistId as a number and movieId as a
     * string. The reply body is never read, so onSuccess(true) says only that the server accepted
     * the request, not which state the movie is now in.
     */
    public void toggleWatchlist(int watchlistId, String movieId, String accessToken, ApiCallback<Boolean> callback) {
        String url = BASE_URL + "/api/v1/watchlist/addWatchlist";
        JSONObject json = new JSONObject();
        try { json.put("watchlistId", watchlistId); json.put("movieId", movieId); } catch (Exception ignored) {}
        
        RequestBody requestBody = RequestBody.create(
            json.toString(), MediaType.parse("application/json; charset=utf-8"));
        
        Request.Builder reqBuilder = new Request.Builder().url(url).post(requestBody);
        if (accessToken != null && !accessToken.isEmpty()) {
            reqBuilder.addHeader("Authorization", "Bearer " + accessToken);
        }
        
        httpClient.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                executorService.execute(() -> { if (callback != null) callback.onError(e.getMessage()); });
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try {
                    response.close(); // the body is not read: closing gives the connection back
                    if (!response.isSuccessful()) {
                        executorService.execute(() -> { if (callback != null) callback.onError("Status " + response.code()); });
                        return;
                    }
                    // Any 2xx status yields true; there is no path on which onSuccess receives
                    // false.
                    executorService.execute(() -> { if (callback != null) callback.onSuccess(true); });
                } catch (Exception e) {
                    executorService.execute(() -> { if (callback != null) callback.onError(e.getMessage()); });
                }
            }
        });
    }

    /**
     * Posts {"name": name}; a null name makes put drop the key, so the body becomes {}.
     */
    public void createWatchlist(String name, String accessToken, ApiCallback<Boolean> callback) {
        String url = BASE_URL + "/api/v1/watchlist";
        JSONObject json = new JSONObject();
        try { json.put("name", name); } catch (Exception ignored) {}
        
        RequestBody requestBody = RequestBody.create(
            json.toString(), MediaType.parse("application/json; charset=utf-8"));
        
        Request.Builder reqBuilder = new Request.Builder().url(url).post(requestBody);
        if (accessToken != null && !accessToken.isEmpty()) {
            reqBuilder.addHeader("Authorization", "Bearer " + accessToken);
        }
        
        httpClient.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                executorService.execute(() -> { if (callback != null) callback.onError(e.getMessage()); });
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try {
                    response.close(); // the body is not read: closing gives the connection back
                    if (!response.isSuccessful()) {
                        executorService.execute(() -> { if (callback != null) callback.onError("Status " + response.code()); });
                        return;
                    }
                    // The reply body is discarded, so the caller learns only that the creation
                    // request was accepted, not the new list's id.
                    executorService.execute(() -> { if (callback != null) callback.onSuccess(true); });
                } catch (Exception e) {
                    executorService.execute(() -> { if (callback != null) callback.onError(e.getMessage()); });
                }
            }
        });
    }

    // --- Watch History ---

    public void getMovieHistory(String movieId, String accessToken, ApiCallback<List<MovieHistory>> callback) {
        // movieId goes into the path unencoded; the token is optional here as well.
        String url = BASE_URL + "/api/v1/histories/" + movieId;
        Request.Builder reqBuilder = new Request.Builder().url(url).get();
        if (accessToken != null && !accessToken.isEmpty()) {
            reqBuilder.addHeader("Authorization", "Bearer " + accessToken);
        }
        httpClient.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                executorService.execute(() -> { if (callback != null) callback.onError(e.getMessage()); });
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        executorService.execute(() -> { if (callback != null) callback.onError("Status " + response.code()); });
                        return;
                    }
                    // TypeToken keeps the element type available at runtime, which List.class
                    // alone cannot do because of type erasure. Without it, Gson would build maps
                    // instead of MovieHistory objects.
                    Type listType = new TypeToken<List<MovieHistory>>(){}.getType();
                    // The body must be a JSON array. A body that is the literal null yields a null
                    // list, which is passed to onSuccess.
                    List<MovieHistory> result = gson.fromJson(body, listType);
                    executorService.execute(() -> { if (callback != null) callback.onSuccess(result); });
                } catch (Exception e) {
                    executorService.execute(() -> { if (callback != null) callback.onError(e.getMessage()); });
                }
            }
        });
    }
    
    /**
     * Shutdown the executor service
     */
    public void shutdown() {
        // Lets already queued tasks finish, then stops the worker thread. Later hand-offs are
        // rejected; getGenres ignores such rejections, and checkVersion never uses the worker, so
        // it keeps reporting. Requests still run on the HTTP client.
        if (executorService != null) {
            executorService.shutdown();
        }
    }
}
