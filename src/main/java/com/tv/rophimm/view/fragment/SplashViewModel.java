/*
 * Decides where the splash screen goes next and publishes that as a SplashState. setContext stores
 * a context and calls loadData, which uses isJobRunning to skip overlapping loads unless a retry
 * forces one. When an access token is stored, the user profile is fetched. On success the profile
 * fields are cached in the auth preferences and the screen goes home; a 401 error clears the
 * session and shows first-run, and other errors go home. Without a token, the first load in the
 * process shows first-run and later ones go home.
 */
package com.tv.rophimm.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.tv.rophimm.api.AuthApiService;
import com.tv.rophimm.api.MovieApiService;
import com.tv.rophimm.model.User;

public class SplashViewModel extends ViewModel {

    /**
     * Static, so it is shared by every instance for the life of the process; once set, a
     * logged-out load goes home instead of to first-run.
     */
    private static boolean hasInitialized = false;

    /**
     * Starts at NONE, which the fragment ignores.
     */
    private final MutableLiveData<SplashState> state = new MutableLiveData<>(SplashState.NONE);
    private Context context;
    /**
     * True from the start of a load until its callback or synchronous branch finishes; also reset
     * in onCleared.
     */
    private boolean isJobRunning = false;

    /**
     * isUserLoggedIn returns false while no context is set, so a load can see a stored token only
     * after this has run.
     */
    public void setContext(Context context) {
        this.context = context;
        loadData(false);
    }

    public LiveData<SplashState> getState() {
        return state;
    }

    public void loadData(boolean isRetrying) {
        // A normal call is dropped while a load runs, but a retry always starts a new flow.
        // Example: running=true, isRetrying=false does nothing; running=true, isRetrying=true
        // starts the flow again.
        if (isRetrying || !isJobRunning) {
            if (isRetrying && isJobRunning) {
                isJobRunning = false;
            }
            isJobRunning = true;
            startLoadingFlow(isRetrying);
        }
    }

    /**
     * Logged in means a non-empty access_token in the private auth preferences; a null context or
     * any exception while reading counts as logged out.
     */
    private boolean isUserLoggedIn() {
        if (context == null)
            return false;
        try {
            SharedPreferences prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
            String token = prefs.getString("access_token", null);
            return token != null && !token.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    private void startLoadingFlow(boolean isRetrying) {
        if (isUserLoggedIn()) {
            SharedPreferences prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
            String token = prefs.getString("access_token", null);

            AuthApiService apiService = new AuthApiService();
            // The result arrives through the callback, so the state is set with postValue, which
            // may be called from any thread.
            apiService.getUserProfile(token, new MovieApiService.ApiCallback<User>() {
                @Override
                public void onSuccess(User user) {
                    if (user != null) {
                        Log.d("SplashViewModel", "Token is valid: " + user.getName());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("user_name", user.getName());
                        editor.putString("user_email", user.getEmail());
                        editor.putInt("user_balance_coin", user.getBalanceCoin());
                        editor.putString("user_gender", user.getGender());
                        editor.putBoolean("user_is_premium", user.isPremium());
                        // The end date is written only when present, so an earlier stored value
                        // stays when the profile has none.
                        if (user.getPremiumEndDate() != null) {
                            editor.putString("user_premium_end_date", user.getPremiumEndDate());
                        }
                        String avatarRaw = user.getAvatar();
                        // Relative avatar paths get a media base prepended, taken from the
                        // rophimm.mediaUrl system property or a default; for example "/a.jpg"
                        // becomes base + "/a.jpg". Values starting with http are kept as they are.
                        if (avatarRaw != null && !avatarRaw.startsWith("http")) {
                            avatarRaw = System.getProperty("rophimm.mediaUrl", "https://media.example") + avatarRaw;
                        }
                        editor.putString("user_avatar", avatarRaw);
                        editor.apply();
                    }
                    state.postValue(SplashState.GO_HOME);
                    hasInitialized = true;
                    isJobRunning = false;
                }

                @Override
                public void onError(String error) {
                    Log.e("SplashViewModel", "Profile API Error: " + error);
                    // A "401" anywhere in the error text counts as an invalid token; only the
                    // token, name and avatar are removed before first-run is shown.
                    if (error != null && error.contains("401")) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("access_token");
                        editor.remove("user_name");
                        editor.remove("user_avatar");
                        editor.apply();
                        state.postValue(SplashState.FIRST_RUN);
                    } else {
                        // Any other error keeps the stored session and proceeds to home.
                        state.postValue(SplashState.GO_HOME);
                    }
                    hasInitialized = true;
                    isJobRunning = false;
                }
            });
        } else {
            // First-run is shown once per process and never on a retry. These branches run
            // synchronously, so setValue is used, which needs the main thread, as the fragment's
            // callers provide.
            if (!hasInitialized && !isRetrying) {
                state.setValue(SplashState.FIRST_RUN);
                hasInitialized = true;
                isJobRunning = false;
            } else {
                // NONE is set first and then GO_HOME; the fragment ignores NONE, so it acts only
                // on GO_HOME.
                state.setValue(SplashState.NONE);
                state.setValue(SplashState.GO_HOME);
                isJobRunning = false;
            }
        }
    }

    /**
     * Runs loadData(false), so it starts a load only when none is in progress.
     */
    public void onSkipOrContinue(boolean checkPrivacy) {
        loadData(false);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Clears the running flag when the view model is destroyed; a profile request already sent
        // can still post its result.
        isJobRunning = false;
    }

}
