/*
 * Shows the app's version and lets the user check for a newer release. onViewCreated fills the
 * version labels, hides the update-now button and wires the check button to checkUpdate.
 * checkUpdate reads the installed version code, disables the check button and asks the API. The
 * callback hops to the main thread, where handleCheckUpdateResult either reports that the app is
 * current or shows the changelog and an update-now button that opens UpdateDialogFragment. A newer
 * release hides the check button and shows update-now, and being current does the reverse.
 */
package com.tv.rophimm.view.fragment;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tv.rophimm.R;
import com.tv.rophimm.api.MovieApiService;
import com.tv.rophimm.model.CheckVersionResponse;
import com.tv.rophimm.model.LatestVersionResponse;
import com.tv.rophimm.view.RoButton;
import com.tv.rophimm.view.dialog.UpdateDialogFragment;

public class SettingsUpdateFragment extends Fragment {

    // Khai báo View
    private TextView textVersion, textUpdate, textChangelog, textUpdateAt;
    private RoButton buttonCheckUpdate, buttonUpdateNow;
    /**
     * Created with the fragment and reused for every check.
     */
    private final MovieApiService apiService = new MovieApiService();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_update, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 1. Ánh xạ View
        textVersion = view.findViewById(R.id.textVersion);
        textUpdate = view.findViewById(R.id.textUpdate);
        textChangelog = view.findViewById(R.id.textChangelog);
        textUpdateAt = view.findViewById(R.id.textUpdateAt);

        buttonCheckUpdate = view.findViewById(R.id.buttonCheckUpdate);
        buttonUpdateNow = view.findViewById(R.id.buttonUpdateNow);

        // 2. Set giá trị cứng Ngày/Giờ
        if (textUpdateAt != null) {
            textUpdateAt.setText(getString(R.string.format_last_version,"21:30 - 24.12"));
        }

        // 3. Lấy version name của app đang chạy
        if (textVersion != null) {
            try {
                // The installed package's versionName fills the format string; any lookup failure
                // shows a fixed fallback text.
                PackageInfo pInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
                textVersion.setText(getString(R.string.format_version_app,pInfo.versionName));
            } catch (Exception e) {
                textVersion.setText("Phiên bản hiện tại: N/A");
            }
        }

        // Hidden until a check finds a newer release; INVISIBLE keeps its space in the layout.
        if (buttonUpdateNow != null) buttonUpdateNow.setVisibility(View.INVISIBLE);
        if (buttonCheckUpdate != null) {
            buttonCheckUpdate.setOnClickListener(v -> checkUpdate(true));
        }
    }

    /**
     * The only caller passes true. That switches the button to its checking label and disables it
     * to block repeat requests, and it lets the result show a toast and move focus.
     */
    private void checkUpdate(boolean showDialogIfFound) {
        if (buttonCheckUpdate == null) return;

        if (showDialogIfFound) {
            buttonCheckUpdate.setText(R.string.label_check_updating);
            buttonCheckUpdate.setEnabled(false);
        }
        try {
            PackageInfo pInfo = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0);
            int currentVersion;
            // getLongVersionCode exists from API 28 and is cast to int; older releases read the
            // int versionCode field directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                currentVersion = (int) pInfo.getLongVersionCode();
            } else {
                currentVersion = pInfo.versionCode;
            }

            apiService.checkVersion(currentVersion, new MovieApiService.ApiCallback<CheckVersionResponse>() {
                @Override
                public void onSuccess(CheckVersionResponse response) {
                    // isAdded is checked before requireActivity, which would throw once the
                    // fragment is detached.
                    if (!isAdded()) return;

                    requireActivity().runOnUiThread(() -> {
                        handleCheckUpdateResult(response, showDialogIfFound);
                    });
                }

                @Override
                public void onError(String message) {
                    if (!isAdded()) return;
                    requireActivity().runOnUiThread(() -> {
                        buttonCheckUpdate.setText(R.string.label_check_update); // Reset nút
                        buttonCheckUpdate.setEnabled(true);
                        Toast.makeText(getContext(), "Lỗi: " + message, Toast.LENGTH_SHORT).show();
                    });
                }
            });

        } catch (Exception e) {
            // If the package lookup or the request setup throws, the button is restored so the
            // user can try again.
            buttonCheckUpdate.setText(R.string.label_check_update);
            buttonCheckUpdate.setEnabled(true);
        }
    }

    private void handleCheckUpdateResult(CheckVersionResponse response, boolean showDialogIfFound) {
        // The button is restored first, so it is usable whatever the response holds, even null.
        buttonCheckUpdate.setText(R.string.label_check_update);
        buttonCheckUpdate.setEnabled(true);

        if (response == null) return;

        // Only an explicit 1 means current. Null or any other value goes to the else branch, where
        // a null latest version leaves the labels unchanged.
        if (response.getIsUsingLatest() != null && response.getIsUsingLatest() == 1) {
            if (textUpdate != null) textUpdate.setText(R.string.label_newest_version);
            if (buttonUpdateNow != null) buttonUpdateNow.setVisibility(View.INVISIBLE);
            if (buttonCheckUpdate != null) buttonCheckUpdate.setVisibility(View.VISIBLE);
            if (textChangelog != null) textChangelog.setText("");

            if (showDialogIfFound) {
                Toast.makeText(getContext(), R.string.label_newest_version, Toast.LENGTH_SHORT).show();
            }

        } else {
            LatestVersionResponse latest = response.getLatestVersion();
            if (latest != null) {
                if (textUpdate != null) textUpdate.setText(R.string.label_has_new_update);
                if (textChangelog != null) textChangelog.setText(latest.getChangeLog());

                if (buttonUpdateNow != null) {
                    buttonUpdateNow.setVisibility(View.VISIBLE);
                    // The listener captures this response's latest version; a later check that
                    // finds a release replaces it with a new listener.
                    buttonUpdateNow.setOnClickListener(v -> {
                        showUpdateDialog(latest);
                    });
                    if(showDialogIfFound){
                        buttonUpdateNow.requestFocus();
                    }
                }
                if (buttonCheckUpdate != null) buttonCheckUpdate.setVisibility(View.INVISIBLE);
            }
        }
    }
    private void showUpdateDialog(LatestVersionResponse latest) {
        UpdateDialogFragment dialog = UpdateDialogFragment.newInstance(latest);
        // Shown through the child fragment manager under the tag "update_dialog".
        dialog.show(getChildFragmentManager(), "update_dialog");
    }

    private void simulateInAppUpdate() {
    }
}
