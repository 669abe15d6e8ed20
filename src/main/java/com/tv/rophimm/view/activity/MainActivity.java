/*
 * Hosts the main screen and opens a movie's detail screen when a deep link names one. onCreate
 * creates MainViewModel only when the Application is a DependencyContainerProvider, observes its
 * movie-to-open value, and passes the launch intent to handleIntent. Later intents reach
 * handleIntent through BaseActivity.onNewIntent. handleIntent checks the link and asks the view
 * model to navigate, and each id the view model emits reaches openMovieDetail, which drives the
 * navigation host.
 */
package com.tv.rophimm.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import com.tv.rophimm.R;
import com.tv.rophimm.di.DependencyContainerProvider;
import com.tv.rophimm.util.LazyDelegate;
import com.tv.rophimm.viewmodel.MainViewModel;

import java.util.List;

public class MainActivity extends BaseActivity implements DependencyContainerProvider {

    public MainViewModel mainViewModel;
    public View previousFocusedView;

    // Dependency container, created lazily with double-checked locking
    public volatile LazyDelegate dependencyContainerDelegate;
    /**
     * Guards only the first creation of dependencyContainerDelegate; because the field is
     * volatile, a thread that skips the lock still sees a fully built delegate.
     */
    public final Object dependencyContainerLock = new Object();

    // Initialization flag
    public boolean isInitialized = false;

    public final int layoutResId = R.layout.activity_main;
    /**
     * Its supplier reads mainViewModel, which is null before onCreate assigns it, when the
     * Application is not a provider, and after onDestroy, so every caller checks the result for
     * null.
     */
    public final LazyDelegate viewModelDelegate = new LazyDelegate(this::getMainViewModel);

    @NonNull
    @Override
    public Object getContainer() {
        return getDependencyContainerDelegate().get();
    }

    private LazyDelegate getDependencyContainerDelegate() {
        if (dependencyContainerDelegate == null) {
            synchronized (dependencyContainerLock) {
                if (dependencyContainerDelegate == null) {
                    this.dependencyContainerDelegate = new LazyDelegate(this::getApplicationContainer);
                }
            }
        }
        return dependencyContainerDelegate;
    }

    private Object getApplicationContainer() {
        // Throws IllegalStateException when the Application does not implement
        // DependencyContainerProvider, so getContainer fails instead of returning null.
        if (getApplication() instanceof DependencyContainerProvider provider) {
            return provider.getContainer();
        }
        throw new IllegalStateException("Application must implement DependencyContainerProvider interface");
    }

    @Override
    public int getLayoutResId() {
        return layoutResId;
    }

    @Override
    public void handleIntent(Intent intent) {
        // Handle deep link intents
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }

        Uri data = intent.getData();
        if (data == null ||
                !"content".equals(data.getScheme()) ||
                !"streaming.example".equals(data.getHost())) {
            return;
        }

        // Parse movie path with proper validation
        List<String> pathSegments = data.getPathSegments();
        // The path movie/abc gives the segments [movie, abc]. A path with only /movie stops here,
        // and any segments after the id are ignored.
        if (pathSegments == null || pathSegments.size() < 2) {
            return;
        }

        // Expected format: movie/<id>
        if (!"movie".equals(pathSegments.get(0))) {
            return;
        }

        String movieId = pathSegments.get(1);
        if (movieId == null || movieId.isEmpty()) {
            return;
        }

        // Navigate to movie detail
        try {
            MainViewModel viewModel = (MainViewModel) viewModelDelegate.get();
            if (viewModel != null) {
                // The id is passed with the flag true; when the view model is null, navigation is
                // skipped without any message.
                viewModel.navigateToMovieDetail(true, movieId);
            }
        } catch (Exception e) {
            Log.w("MainActivity", "Error handling deep link", e);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // BaseActivity sets the content view during this call, so the navigation host already
        // exists when an observed id reaches openMovieDetail.
        super.onCreate(savedInstanceState);
        try {
            if (getApplication() instanceof DependencyContainerProvider) {
                this.mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
                mainViewModel.getMovieDetailToOpen().observe(this, this::openMovieDetail);
            }

            var initialIntent = getIntent();
            if (initialIntent != null) {
                handleIntent(initialIntent);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the activity keeps running with whatever was set
            // before the failure.
            Log.e("MainActivity", "Error in onCreate", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.mainViewModel = null;

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (viewModelDelegate != null) {
            try {
                var viewModel = (MainViewModel) viewModelDelegate.get();
                if (viewModel != null) {
                    // Every pause drops a pending deep link; the screen shown stays.
                    viewModel.navigateToHome(false);
                }
            } catch (Exception e) {
                Log.w("MainActivity", "Error in onPause", e);
            }
        }
    }

    /**
     * Opens the detail of the movie a deep link names; its id is the slug the detail screen loads.
     */
    private void openMovieDetail(String slug) {
        if (slug == null) return;
        // Returns without navigating when no fragment is in main_content; the cast assumes that
        // this fragment is a NavHostFragment.
        var host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (host == null) return;
        Bundle args = new Bundle();
        args.putString("slug", slug);
        host.getNavController().navigate(R.id.goToMovieDetail, args);
    }

    private MainViewModel getMainViewModel() {
        return mainViewModel;
    }

    /**
     * Example: with a button focused, showLoading(true) shows the overlay, stores the button and
     * moves focus to the overlay; showLoading(false) hides the overlay and returns focus to the
     * button.
     */
    public void showLoading(boolean state) {
        var layoutLoading = (FrameLayout) findViewById(R.id.layoutLoading);
        if (layoutLoading == null) return;

        layoutLoading.setVisibility(state ? View.VISIBLE : View.GONE);
        if (state) {
            this.previousFocusedView = getCurrentFocus();
            layoutLoading.requestFocus();
        } else if (previousFocusedView != null) {
            previousFocusedView.requestFocus();
        }
    }

    @Override
    public Object getCoroutineScope(Object scope, Object context) {
        return null;
    }
}
