package com.tv.rophimm.view.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.tv.rophimm.R;
import com.tv.rophimm.view.RoBackButton;

/**
 * Device-code login screen. It shows a six-character code split over six TextViews plus a QR
 * image, then moves to the success dialog when the view model reports authentication.
 */
public final class LoginFragment extends Fragment {

    private LoginViewModel viewModel;

    // UI Elements
    private RoBackButton buttonBack;
    private ImageView imageQR;
    private TextView textCode1, textCode2, textCode3, textCode4, textCode5, textCode6;
    private TextView textMessageLogin;
    private View viewLine1, viewLine2;

    @Nullable
    private LoginViewModel getViewModel() {
        return viewModel;
    }
    
    /**
     * Kiểm tra xem có thể navigate back không
     */
    public final boolean canNavigateBack() {
        LoginViewModel vm = getViewModel();
        // Before onViewCreated there is no view model yet, and back is allowed.
        return vm != null ? vm.canNavigateBack() : true;
    }

    /**
     * Xử lý khi user nhấn quay lại hoặc gặp lỗi
     * Quay về Splash nếu có thể navigate back
     */
    public void handleBackOrError() {
        // Quay về Splash bằng action goToSplash
        if (canNavigateBack()) {
            Navigation.findNavController(requireView()).navigate(R.id.goToSplash);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, 
                             @Nullable ViewGroup container, 
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Khởi tạo ViewModel (scoped to fragment)
        viewModel = new ViewModelProvider(this).get(LoginViewModel.class);
        // Set context for API calls
        if (getContext() != null) {
            // setContext also starts a code request, so a new code is asked for each time the view
            // is created.
            viewModel.setContext(getContext());
        }

        // Bind UI Elements
        buttonBack = view.findViewById(R.id.buttonBack);
        imageQR = view.findViewById(R.id.imageQR);
        textCode1 = view.findViewById(R.id.textCode1);
        textCode2 = view.findViewById(R.id.textCode2);
        textCode3 = view.findViewById(R.id.textCode3);
        textCode4 = view.findViewById(R.id.textCode4);
        textCode5 = view.findViewById(R.id.textCode5);
        textCode6 = view.findViewById(R.id.textCode6);
        textMessageLogin = view.findViewById(R.id.textMessageLogin);
        viewLine1 = view.findViewById(R.id.viewLine1);
        viewLine2 = view.findViewById(R.id.viewLine2);

        // Setup back button
        buttonBack.setOnClickListener(v -> handleBackOrError());
        // Focus starts on the back button so the D-pad has a target at once.
        buttonBack.requestFocus();

        // Observe ViewModel
        observeViewModel();
    }

    /**
     * Observe LiveData from ViewModel to update UI
     */
    private void observeViewModel() {
        LoginViewModel vm = getViewModel();
        if (vm == null) return;
        
        // Observe code - display each character to individual TextViews
        vm.getCode().observe(getViewLifecycleOwner(), code -> {
            // Codes of any other length are ignored and the previous characters stay shown. This
            // includes the empty initial value.
            if (code != null && code.length() == 6) {
                Log.d("LoginFragment", "Displaying code: " + code);
                
                // Extract each character and set to corresponding TextView
                if (textCode1 != null) {
                    textCode1.setText(code.substring(0, 1));
                }
                if (textCode2 != null) {
                    textCode2.setText(code.substring(1, 2));
                }
                if (textCode3 != null) {
                    textCode3.setText(code.substring(2, 3));
                }
                if (textCode4 != null) {
                    textCode4.setText(code.substring(3, 4));
                }
                if (textCode5 != null) {
                    textCode5.setText(code.substring(4, 5));
                }
                if (textCode6 != null) {
                    textCode6.setText(code.substring(5, 6));
                }
            }
        });

        // Observe QR code bitmap
        vm.getQrBitmap().observe(getViewLifecycleOwner(), qrBitmap -> {
            if (qrBitmap != null && imageQR != null) {
                Log.d("LoginFragment", "Displaying QR code bitmap");
                imageQR.setImageBitmap(qrBitmap);
            }
        });

        // Observe error messages
        vm.getErrorMessage().observe(getViewLifecycleOwner(), errorMsg -> {
            // Errors are only logged and never shown on screen.
            if (errorMsg != null && !errorMsg.isEmpty()) {
                Log.e("LoginFragment", "Error: " + errorMsg);
            }
        });

        // Observe authentication state (khi polling success, SharedPreferences đã được set)
        vm.getIsAuthenticated().observe(getViewLifecycleOwner(), isAuth -> {
            if (isAuth != null && isAuth) {
                Log.d("LoginFragment", "User authenticated - Navigating to success dialog");
                // Navigate to login successful dialog
                try {
                    // Hide current view before navigating (if possible)
                    if (getView() != null) {
                        // The screen is hidden first so it does not show behind the success
                        // dialog.
                        getView().setVisibility(View.INVISIBLE);
                    }
                    // If navigation throws, the activity is finished instead.
                    Navigation.findNavController(requireView()).navigate(R.id.goToLoginSuccessful);
                } catch (Exception e) {
                    Log.e("LoginFragment", "Failed to navigate", e);
                    // If navigation fails, try to finish activity to go back
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }
        });
    }
}
