/*
 * Wraps NavController navigation for one fragment. Each call is skipped when the fragment has no
 * view, because the controller is looked up from that view.
 */
package com.tv.rophimm.view.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

public class HomeFragmentNavigator {
    private final Fragment fragment;

    public HomeFragmentNavigator(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Navigate đến action
     */
    public void navigate(int actionId) {
        // Without this check, requireView would throw when the fragment has no view.
        if (fragment.getView() != null) {
            NavController navController = Navigation.findNavController(fragment.requireView());
            navController.navigate(actionId);
        }
    }

    /**
     * Navigate đến action với arguments
     */
    public void navigate(int actionId, Bundle args) {
        if (fragment.getView() != null) {
            NavController navController = Navigation.findNavController(fragment.requireView());
            navController.navigate(actionId, args);
        }
    }
}
