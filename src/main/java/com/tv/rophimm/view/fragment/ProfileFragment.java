/*
 * Shows a full-screen profile menu as a dialog, with buttons for favorites, playlists, account and
 * logout. onCreateDialog gives the window a translucent background chosen by the premium flag in
 * the "auth" preferences, and onStart stretches that window to the screen. Every button goes to
 * the single onClick handler. It finds the navigation controller and either opens the
 * manage-profile screen with a "tab" argument of "FAVORITE", "PLAYLIST" or "ACCOUNT", or clears
 * the stored login and goes to the login screen. A navigation failure closes the dialog instead of
 * crashing.
 */
package com.tv.rophimm.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.tv.rophimm.R;

public class ProfileFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "ProfileFragment";

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null) {
            // Defaults to non-premium when the dialog is built without an attached context.
            boolean isPremium = false;
            if (getContext() != null) {
                isPremium = getContext().getSharedPreferences("auth", Context.MODE_PRIVATE)
                        .getBoolean("user_is_premium", false);
            }
            try {
                int colorId;
                if (isPremium) {
                    colorId = R.color.colorBackgroundRox95;
                } else {
                    colorId = R.color.colorBackground95;
                }
                // requireContext throws if the fragment is detached; the catch then falls back to
                // fixed color literals chosen by the same premium flag.
                int colorInt = ContextCompat.getColor(requireContext(), colorId);
                window.setBackgroundDrawable(new ColorDrawable(colorInt));
            } catch (Exception e) {
                // Fallback an toàn
                window.setBackgroundDrawable(new ColorDrawable(
                        Color.parseColor(isPremium ? "#E60D132E" : "#E614161E")
                ));
            }
        }
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View btnFav = view.findViewById(R.id.buttonFavorite);
        View btnList = view.findViewById(R.id.buttonList);
        View btnAcc = view.findViewById(R.id.buttonAccount);
        View btnLogout = view.findViewById(R.id.buttonLogout);

        if (btnFav != null) btnFav.setOnClickListener(this);
        if (btnList != null) btnList.setOnClickListener(this);
        if (btnAcc != null) btnAcc.setOnClickListener(this);
        if (btnLogout != null) btnLogout.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // By onStart the dialog and its window exist, so the window can be set to fill the
                // whole screen rather than wrap the layout.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        NavController navController;

        try {
            // Without a controller no button can navigate, so the dialog is closed and the click
            // is ignored.
            navController = NavHostFragment.findNavController(this);
        } catch (Exception e) {
            Log.e(TAG, "Cannot find NavController", e);
            dismiss();
            return;
        }
        if (id == R.id.buttonFavorite) {
            Bundle args = new Bundle();
            // These tab values must match the strings ManageProfileFragment compares in switchTab;
            // any other value makes it show the favorites content.
            args.putString("tab", "FAVORITE");
            try {
                navController.navigate(R.id.goToManageProfile, args);
            } catch (Exception e) {
                dismiss();
            }
        } else if (id == R.id.buttonList) {
            Bundle args = new Bundle();
            args.putString("tab", "PLAYLIST");
            try {
                navController.navigate(R.id.goToManageProfile, args);
            } catch (Exception e) {
                dismiss();
            }
        } else if (id == R.id.buttonAccount) {
            Bundle args = new Bundle();
            args.putString("tab", "ACCOUNT"); // Key này phải khớp với bên ManageProfileFragment
            try {
                navController.navigate(R.id.goToManageProfile, args);
            } catch (Exception e) {
                dismiss();
            }
        } else if (id == R.id.buttonLogout) {
            try {
                if (getContext() != null) {
                    // Clears every key in the "auth" preferences, including the access token and
                    // premium flag other screens read; apply writes them asynchronously.
                    getContext().getSharedPreferences("auth", Context.MODE_PRIVATE)
                            .edit()
                            .clear()
                            .apply();
                }

                // Navigate cũng cần bọc try-catch tương tự
                navController.navigate(R.id.goToLoginAndPop);
                // Dismiss comes after navigate, and if navigation throws, the catch still
                // dismisses, so the dialog does not stay open after logout is pressed.
                dismiss();

            } catch (Exception e) {
                Log.e(TAG, "Logout error", e);
                dismiss(); // Vẫn phải tắt Dialog dù có lỗi
            }
        }
    }
}
