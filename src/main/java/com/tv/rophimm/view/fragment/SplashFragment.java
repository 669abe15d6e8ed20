/*
 * Shows the splash screen and reacts to the states emitted by SplashViewModel. onViewCreated binds
 * the views, gives the view model a context (which starts loading) and observes its state.
 * handleState then does one of three things: it navigates home, swaps the loading group for the
 * login group on FIRST_RUN, or shows the lost-connection layout on error states. The skip, login
 * and retry buttons go through onClick, and retry hides the error layout and forces a reload.
 * After the first pause, each later pause asks the view model to load again, which starts only
 * when no load is in progress.
 */
package com.tv.rophimm.view.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.tv.rophimm.R;

public final class SplashFragment extends Fragment implements View.OnClickListener {
    /**
     * Layout inflated by onCreateView; the no-argument constructor uses the splash layout.
     */
    public final int layoutResId;
    private Group groupLogin;
    private Group groupLoading;
    private LinearLayout layoutLostConnection;

    private View buttonSkip, buttonLogin, buttonRetry;
    public boolean isFirstPause;

    /**
     * Obtained in onViewCreated and null before it, which is why onPause and onClick check it.
     */
    private SplashViewModel viewModel;

    public SplashFragment() {
        this(R.layout.fragment_splash);
    }

    /**
     * isFirstPause starts true so the first onPause after construction does not reload; see
     * onPause.
     */
    public SplashFragment(int layoutResId) {
        this.layoutResId = layoutResId;
        isFirstPause = true;
    }

    private SplashViewModel getViewModel() {
        return viewModel;
    }

    public final int getLayoutResId() {
        return layoutResId;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(layoutResId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoping to this fragment keeps the same view model across configuration changes, so its
        // running flag and last state carry over.
        viewModel = new ViewModelProvider(this).get(SplashViewModel.class);
        if (getContext() != null) {
            // setContext also calls loadData(false), so this starts the splash flow; if a load is
            // already marked running, nothing new starts.
            viewModel.setContext(getContext());
        }
        groupLogin = view.findViewById(R.id.groupLogin);
        groupLoading = view.findViewById(R.id.groupLoading);
        layoutLostConnection = view.findViewById(R.id.layoutLostConnection);
        buttonSkip = view.findViewById(R.id.buttonSkip);
        buttonLogin = view.findViewById(R.id.buttonLogin);
        buttonRetry = view.findViewById(R.id.buttonRetry);
        buttonSkip.setOnClickListener(this);
        buttonLogin.setOnClickListener(this);
        buttonRetry.setOnClickListener(this);
        // Bound to the view lifecycle so delivery stops when the view is destroyed; LiveData
        // replays the current value, so a state set earlier is applied to a re-created view.
        getViewModel().getState().observe(getViewLifecycleOwner(), this::handleState);
    }

    private void handleState(SplashState state) {
        if (state == null) return;

        // NONE and OPEN_UPDATE have no case and leave the screen unchanged.
        switch (state) {
            case GO_HOME:
                // Navigation can throw, for example when the current destination has no gotoHome
                // action; the failure is only logged.
                try {
                    Navigation.findNavController(requireView()).navigate(R.id.gotoHome);
                } catch (Exception e) {
                    Log.e("SplashFragment", "Failed to navigate to home", e);
                }
                break;

            case FIRST_RUN:
                if (groupLoading != null) groupLoading.setVisibility(View.GONE);
                if (groupLogin != null) groupLogin.setVisibility(View.VISIBLE);
                break;

            case COMMON_ERROR:
                if (layoutLostConnection != null) layoutLostConnection.setVisibility(View.VISIBLE);
                break;

            // A slow connection shows the same layout as a common error.
            case SLOW_CONNECTION:
                if (layoutLostConnection != null) layoutLostConnection.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first pause is skipped; later pauses call onSkipOrContinue, which runs
        // loadData(false) and so starts a load only when none is running.
        if (!isFirstPause && getViewModel() != null) {
            getViewModel().onSkipOrContinue(false);
        }
        isFirstPause = false;
    }

    @Override
    public final void onClick(View v) {
        // The id is boxed so that a null view gives null and matches no branch.
        Integer id = v != null ? v.getId() : null;
        if (id != null && id == R.id.buttonSkip) {
            try {
                Navigation.findNavController(requireView()).navigate(R.id.gotoHome);
            } catch (Exception e) {
                Log.e("SplashFragment", "Failed to navigate to home", e);
            }
        } else if (id != null && id == R.id.buttonLogin) {
            Navigation.findNavController(requireView()).navigate(R.id.goToLoginAndPop);
        } else if (id != null && id == R.id.buttonRetry) {
            // Hides the error layout first; loadData(true) starts the flow again even while an
            // earlier load is still marked running.
            layoutLostConnection.setVisibility(View.GONE);
            if (getViewModel() != null) {
                getViewModel().loadData(true);
            }
        }
    }
}
