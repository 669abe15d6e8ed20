package com.tv.rophimm.viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * ViewModel for the main activity. Its navigation methods have no effect.
 */
public class MainViewModel extends ViewModel {

	/**
	 * Both navigation methods are empty and change no state.
	 */
	public void navigateToHome(boolean fromDeepLink) {
	}

	public void navigateToMovieDetail(boolean fromDeepLink, String movieId) {
	}
}
