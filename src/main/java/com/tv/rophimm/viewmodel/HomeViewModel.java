/*
 * Backs the home screen: three loaders fetch hot movies with topics, watch history and paginated
 * collections, cache each result in a field, and post them to LiveData for observers. The three
 * initial flags act as a one-shot gate: once every first load has finished, successfully or not,
 * rebuildSections assembles the ordered rows into homeSections. Later arrivals, history clears and
 * extra collection pages rebuild the rows again from the cached fields. One isLoading flag is
 * shared by loadData and loadHistory, so while either request is in flight the other returns
 * early. Collections use their own flag and page counter.
 */
package com.tv.rophimm.viewmodel;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.tv.rophimm.api.AuthApiService;
import com.tv.rophimm.api.MovieApiService;
import com.tv.rophimm.model.AppHomeResponse;
import com.tv.rophimm.model.Collection;
import com.tv.rophimm.model.History;
import com.tv.rophimm.model.HomeSection;
import com.tv.rophimm.model.HomepageListsResponse;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.model.Topic;
import com.tv.rophimm.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewModel for the home screen.
 * Manages data for: Hot movies, Topics, History, Collections.
 */
public class HomeViewModel extends ViewModel {

    // Movie currently selected in the UI
    private Movie selectedMovie;

    /**
     * Plain holder set by the UI; no LiveData is posted when it changes, so observers are not
     * notified.
     */
    public Movie getSelectedMovie() {
        return selectedMovie;
    }

    public void setSelectedMovie(Movie movie) {
        this.selectedMovie = movie;
    }

    /**
     * Starts at false so isLoading() and the in-flight guards read false before any request has
     * run.
     */
    private final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);
    private final MutableLiveData<List<Movie>> hotMovies = new MutableLiveData<>();
    private final MutableLiveData<List<Collection>> collections = new MutableLiveData<>();
    private final MutableLiveData<List<Topic>> topics = new MutableLiveData<>();
    private final MutableLiveData<User> userProfile = new MutableLiveData<>();
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    private final MutableLiveData<List<History>> histories = new MutableLiveData<>();

    /**
     * Receives the assembled rows only from rebuildSections, never directly from a loader.
     */
    private final MutableLiveData<List<HomeSection>> homeSections = new MutableLiveData<>();

    /**
     * Each flag turns true when its first load ends, whether it succeeded or failed.
     * initialSectionsEmitted turns true after the first rebuild that these flags allow.
     */
    private boolean initialHomeLoaded = false;
    private boolean initialHistoryLoaded = false;
    private boolean initialCollectionsLoaded = false;
    private boolean initialSectionsEmitted = false;

    // Collections pagination
    private int collectionPage = 1;
    /**
     * Set once the server reports the current page is at or past totalPages, or a later page comes
     * back empty; it blocks loadMoreCollections.
     */
    private boolean isCollectionLastPage = false;
    private boolean isLoadingCollections = false;

    private final MovieApiService apiService;
    private final AuthApiService authApiService;

    // In-memory cache
    private List<Movie> currentHotMovies = null;
    /**
     * Null means never loaded. An empty list counts as no cache, so the matching loader fetches
     * again on its next call.
     */
    private List<History> currentHistories = null;
    private List<Collection> currentCollections = null;
    private List<Topic> currentTopics = null;

    public HomeViewModel() {
        apiService = new MovieApiService();
        authApiService = new AuthApiService();
    }

    // Loading state
    public LiveData<Boolean> getIsLoading() { return isLoading; }

    /**
     * A null LiveData value is treated as not loading.
     */
    public boolean isLoading() {
        Boolean loading = isLoading.getValue();
        return loading != null && loading;
    }

    /**
     * postValue hands the value to the main thread, so this can be called from API callbacks on
     * any thread.
     */
    public void setLoading(boolean loading) {
        isLoading.postValue(loading);
    }

    // Hot movies
    public LiveData<List<Movie>> getHotMovies() { return hotMovies; }

    // Collections
    public LiveData<List<Collection>> getCollections() { return collections; }

    // Error
    public LiveData<String> getErrorMessage() { return errorMessage; }

    public LiveData<List<HomeSection>> getHomeSections() {
        return homeSections;
    }

    /**
     * Runs at most once: it stays silent until all three first loads have reported, and the flag
     * is set only after a rebuild has actually run.
     */
    private synchronized void emitInitialSectionsIfReady() {
        if (initialSectionsEmitted) return;
        if (!initialHomeLoaded || !initialHistoryLoaded || !initialCollectionsLoaded) return;

        rebuildSections();
        initialSectionsEmitted = true;
    }

    /**
     * Load app-home data (hot movies + topics) and then run callback.
     */
    public void loadData(boolean forceRefresh, Runnable callback) {
        // If not forcing refresh and we have cache, just execute callback
        if (!forceRefresh && currentHotMovies != null && !currentHotMovies.isEmpty()) {
            // The cache check comes before the in-flight guard, so a cached call always gets its
            // callback. A call dropped by the guard below never runs it.
            if (callback != null) callback.run();
            return;
        }

        // If any request already holds the shared loading flag, including a history load, this
        // returns without fetching and without running the callback.
        if (isLoading.getValue() != null && isLoading.getValue()) return;

        setLoading(true);
        // Clears an earlier error so observers do not keep showing it during the new load.
        errorMessage.postValue(null);

        // Load app-home data (combined hot movies + topics)
        apiService.getAppHome(new MovieApiService.ApiCallback<AppHomeResponse>() {
            @Override
            public void onSuccess(AppHomeResponse response) {
                if (response == null) {
                    // An empty list rather than null lets rebuildSections proceed. Because it is
                    // empty, the next loadData call fetches again.
                    currentHotMovies = new ArrayList<>();
                    errorMessage.postValue("Invalid response");
                    setLoading(false);
                    initialHomeLoaded = true;
                    emitInitialSectionsIfReady();
                    return;
                }

                // Extract hot movies
                if (response.getMovies() != null && response.getMovies().isStatus()
                        && response.getMovies().getResult() != null) {
                    // Movies count only when the nested payload reports status true and has a
                    // result; otherwise an empty list is stored.
                    currentHotMovies = response.getMovies().getResult();
                } else {
                    currentHotMovies = new ArrayList<>();
                }
                
                hotMovies.postValue(currentHotMovies);

                // Extract topics
                if (response.getTopics() != null && response.getTopics().isStatus()
                        && response.getTopics().getResult() != null
                        && response.getTopics().getResult().getItems() != null) {
                    currentTopics = response.getTopics().getResult().getItems();
                } else {
                    currentTopics = new ArrayList<>();
                }
                
                topics.postValue(currentTopics);

                setLoading(false);
                // Captured before the gate runs. If this load is the last of the three, the gate
                // rebuilds and the flag was false, so there is no second rebuild. If the gate
                // already fired earlier, it returns at once and the explicit rebuild below shows
                // the new data.
                boolean wasAlreadyEmitted = initialSectionsEmitted;
                initialHomeLoaded = true;
                emitInitialSectionsIfReady();
                
                // If sections were already emitted, we need to rebuild now that we have the data
                if (wasAlreadyEmitted) {
                    rebuildSections();
                }
                
                if (callback != null) callback.run();
            }

            @Override
            public void onError(String error) {
                // The callback is not run on this path; only the error text and the flags change.
                currentHotMovies = new ArrayList<>();
                errorMessage.postValue(error);
                setLoading(false);
                initialHomeLoaded = true;
                emitInitialSectionsIfReady();
            }
        });
    }

    /**
     * Clear history memory and notify UI.
     */
    public void clearHistory() {
        // Sets the history flag but calls rebuildSections directly rather than the gate. The
        // rebuild does nothing until hot movies have been stored.
        currentHistories = null;
        histories.postValue(null);
        initialHistoryLoaded = true;
        rebuildSections();
    }

    /**
     * Load history data for authenticated users.
     */
    public void loadHistory(String accessToken, Runnable callback) {
        // A null or blank token is treated as signed out: history is wiped and the callback runs
        // at once.
        if (accessToken == null || accessToken.trim().isEmpty()) {
            clearHistory();
            if (callback != null) callback.run();
            return;
        }

        // If we already have history data, skip API call
        if (currentHistories != null && !currentHistories.isEmpty()) {
            if (callback != null) callback.run();
            return;
        }

        // Shares the loading flag with loadData, so this returns without running the callback
        // while the home load is in flight.
        if (isLoading.getValue() != null && isLoading.getValue()) return;

        setLoading(true);
        authApiService.getHistoriesData(accessToken, new MovieApiService.ApiCallback<List<History>>() {
            @Override
            public void onSuccess(List<History> response) {
                setLoading(false);
                initialHistoryLoaded = true;
                if (response != null) {
                    currentHistories = response;
                    histories.postValue(currentHistories);

                    boolean wasAlreadyEmitted = initialSectionsEmitted;
                    emitInitialSectionsIfReady();
                    if (wasAlreadyEmitted) {
                        rebuildSections();
                    }
                } else {
                    // A null list leaves any earlier history in place but still lets the gate
                    // advance.
                    emitInitialSectionsIfReady();
                }
                if (callback != null) callback.run();
            }

            @Override
            public void onError(String error) {
                setLoading(false);
                initialHistoryLoaded = true;
                emitInitialSectionsIfReady();
            }
        });
    }

    /**
     * Load collection list (paginated) from homepage lists API.
     */
    public void loadCollections() {
        // With collections cached, only the gate is advanced. No request is sent and the
        // pagination state is left untouched.
        if (currentCollections != null && !currentCollections.isEmpty()) {
            initialCollectionsLoaded = true;
            emitInitialSectionsIfReady();
            return;
        }

        // Resets pagination before the first page is requested; the page size is fixed at 20.
        collectionPage = 1;
        isCollectionLastPage = false;
        isLoadingCollections = true;
        
        apiService.getHomepageLists(20, 1, new MovieApiService.ApiCallback<HomepageListsResponse>() {
            @Override
            public void onSuccess(HomepageListsResponse response) {
                isLoadingCollections = false;
                initialCollectionsLoaded = true;
                if (response != null && response.isStatus() && response.getResult() != null) {
                    currentCollections = response.getResult().getCollections();
                    if (currentCollections == null) currentCollections = new ArrayList<>();
                    
                    // Check if we're on the last page
                    Integer totalPages = response.getResult().getTotalPages();
                    // Example: totalPages 1 with collectionPage 1 marks the last page at once. A
                    // null totalPages leaves paging open.
                    if (totalPages != null && collectionPage >= totalPages) {
                        isCollectionLastPage = true;
                    }
                    
                    collections.postValue(currentCollections);

                    boolean wasAlreadyEmitted = initialSectionsEmitted;
                    emitInitialSectionsIfReady();
                    if (wasAlreadyEmitted) {
                        rebuildSections();
                    }
                } else {
                    emitInitialSectionsIfReady();
                }
            }

            @Override
            public void onError(String error) {
                isLoadingCollections = false;
                initialCollectionsLoaded = true;
                emitInitialSectionsIfReady();
            }
        });
    }

    /**
     * Load more collections (next page) from homepage lists API.
     */
    public void loadMoreCollections() {
        // Only one page request runs at a time, and none after the last page.
        if (isLoadingCollections || isCollectionLastPage) return;
        
        isLoadingCollections = true;
        // The page number advances before the request, so the callbacks compare totalPages against
        // the page just fetched.
        collectionPage++;
        
        apiService.getHomepageLists(20, collectionPage, new MovieApiService.ApiCallback<HomepageListsResponse>() {
            @Override
            public void onSuccess(HomepageListsResponse response) {
                isLoadingCollections = false;
                if (response != null && response.isStatus() && response.getResult() != null) {
                    List<Collection> newItems = response.getResult().getCollections();
                    Integer totalPages = response.getResult().getTotalPages();
                    
                    if (newItems != null && !newItems.isEmpty()) {
                        if (currentCollections == null) {
                            currentCollections = new ArrayList<>();
                        }
                        // New items are appended to the cached list, and the same list is posted
                        // and rebuilt, so rows keep their order across pages.
                        currentCollections.addAll(newItems);
                        collections.postValue(currentCollections);
                        
                        // Rebuild sections to show new collections
                        rebuildSections();
                        
                        // Check if this is the last page
                        if (totalPages != null && collectionPage >= totalPages) {
                            // Example: with totalPages 3, fetching page 3 sets this, and later
                            // calls return early.
                            isCollectionLastPage = true;
                        }
                    } else {
                        // No more items
                        isCollectionLastPage = true;
                    }
                }
            }

            @Override
            public void onError(String error) {
                isLoadingCollections = false;
                // Stepping back one page lets the next call request the same page again, for
                // example 2 becomes 1 and the retry fetches 2.
                collectionPage--; // Revert page increment on error
                Log.e("HomeViewModel", "Failed to load more collections: " + error);
            }
        });
    }

    /**
     * Returns without posting until hot movies have been stored, either as a list or as the empty
     * list set on failure. The rows follow a fixed order: hot movies, then topics, then history,
     * then one row per collection that has movies. Any empty source is left out.
     */
    private synchronized void rebuildSections() {
        if (currentHotMovies == null) return;

        List<HomeSection> sections = new ArrayList<>();

        // 1. Hot Movies Row
        if (!currentHotMovies.isEmpty()) {
            sections.add(HomeSection.hotMovies("Phim Hot", currentHotMovies));
        }

        // 2. Topics Row
        if (currentTopics != null && !currentTopics.isEmpty()) {
            sections.add(HomeSection.topics("Bạn đang quan tâm gì?", currentTopics));
        }

        // 3. History Row (Continue Watching)
        if (currentHistories != null && !currentHistories.isEmpty()) {
            sections.add(HomeSection.history("Tiếp tục xem", currentHistories));
        }

        // 4. Collection Rows
        if (currentCollections != null) {
            for (Collection col : currentCollections) {
                // Collections whose movie list is null or empty get no row, though they stay in
                // the cached list.
                if (col.getMovies() != null && !col.getMovies().isEmpty()) {
                    sections.add(HomeSection.collection(col));
                }
            }
        }

        homeSections.postValue(sections);
    }

    /**
     * Retry loading all data.
     */
    public void retry(String accessToken) {
        // A forced reload of the home data; history and collections still skip their requests when
        // they already hold cached data.
        loadData(true, null);
        loadHistory(accessToken, null);
        loadCollections();
    }
}
