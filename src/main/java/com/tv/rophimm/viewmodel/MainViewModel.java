package com.tv.rophimm.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * ViewModel for the main activity. It holds the movie a deep link asks to open; MainActivity
 * observes it and opens that movie's detail.
 */
public class MainViewModel extends ViewModel {

	private final MutableLiveData<String> movieDetailToOpen = new MutableLiveData<>();

	public LiveData<String> getMovieDetailToOpen() {
		return movieDetailToOpen;
	}

	/**
	 * Drops a pending movie, so a re-created activity does not open it again. It does not move
	 * the user off the screen they are on.
	 */
	public void navigateToHome(boolean fromDeepLink) {
		movieDetailToOpen.setValue(null);
	}

	public void navigateToMovieDetail(boolean fromDeepLink, String movieId) {
		movieDetailToOpen.setValue(movieId);
	}
}
