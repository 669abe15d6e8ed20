/*
 * Welcome dialog shown after login. It first shows the name and avatar already stored in the
 * "auth" preferences. If a non-empty access token is stored, it fetches the user profile, writes
 * the fresh fields back to the same preferences, and refreshes the name and avatar. It switches to
 * the premium backgrounds when the profile is premium. The start button navigates home and falls
 * back to simply closing if navigation fails.
 */
package com.tv.rophimm.view.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.fragment.NavHostFragment;

import com.bumptech.glide.Glide;
import com.tv.rophimm.R;
import com.tv.rophimm.api.AuthApiService;
import com.tv.rophimm.api.MovieApiService;
import com.tv.rophimm.model.User;
import com.tv.rophimm.view.RoButton;

public class LoginSuccessfulDialog extends DialogFragment {

  private static final String TAG = "LoginSuccessfulDialog";

  private ImageView imageUser;
  private TextView textTitle;

  private TextView textMessage;
  private RoButton buttonStart;

  private View rootView;
  private LinearLayout dialogContent;

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The window is styled before the dialog's content is set, because requestFeature is only
    // accepted before that point.
    if (getDialog() != null && getDialog().getWindow() != null) {
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }
    return inflater.inflate(R.layout.dialog_login_successful, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    rootView = view;
    imageUser = view.findViewById(R.id.imageUser);
    textTitle = view.findViewById(R.id.textTitle);
    textMessage = view.findViewById(R.id.textMessage);
    buttonStart = view.findViewById(R.id.buttonStart);
    
    // Find dialog container
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        View child = viewGroup.getChildAt(i);
        if (child instanceof LinearLayout) {
          dialogContent = (LinearLayout) child;
          break;
        }
      }
    }

    // Load user info from SharedPreferences
    if (getContext() != null) {
      SharedPreferences prefs = getContext().getSharedPreferences("auth", Context.MODE_PRIVATE);
      // If nothing is stored, the title shows the fallback name. An empty avatar URL skips Glide,
      // so the layout's default image stays.
      String userName = prefs.getString("user_name", "Khách");
      String userAvatar = prefs.getString("user_avatar", "");
      String token = prefs.getString("access_token", null);
      
      textTitle.setText(userName);
      
      if (!userAvatar.isEmpty()) {
        Glide.with(this)
            .load(userAvatar)
            .circleCrop()
            .into(imageUser);
      }
      
      // Fetch profile to get latest isPremium status
      if (token != null && !token.isEmpty()) {
        fetchProfileAndApplyStyle(token, prefs);
      }
    }

    buttonStart.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // When navigation succeeds the dialog is not dismissed here. Only a navigation
            // exception closes it.
            try {
              NavHostFragment.findNavController(LoginSuccessfulDialog.this).navigate(R.id.gotoHome);
            } catch (Exception ignored) {
              dismiss();
            }
          }
        });

    // Gives the button initial focus so a D-pad user can confirm straight away.
    buttonStart.requestFocus();
  }
  
  private void fetchProfileAndApplyStyle(String token, SharedPreferences prefs) {
    AuthApiService authService = new AuthApiService();
    authService.getUserProfile(token, new MovieApiService.ApiCallback<User>() {
      @Override
      public void onSuccess(User profile) {
        // With no activity the whole update is skipped, so nothing is saved to the preferences
        // either.
        if (profile == null || getActivity() == null) return;
        
        getActivity().runOnUiThread(() -> {
          // Save updated profile
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean("user_is_premium", profile.isPremium());
          editor.putString("user_name", profile.getName());
          editor.putString("user_email", profile.getEmail());
          editor.putInt("user_balance_coin", profile.getBalanceCoin());
          editor.putString("user_gender", profile.getGender());
          // The premium end date is written only when present, so a null value from the server
          // keeps any previously stored date.
          if (profile.getPremiumEndDate() != null) {
            editor.putString("user_premium_end_date", profile.getPremiumEndDate());
          }
          
          String avatarUrl = profile.getAvatar();
          // A relative avatar path gets the media base URL prefixed, taken from the
          // "rophimm.mediaUrl" system property or the default. For example, "/a.png" becomes the
          // base followed by "/a.png". A null avatar passes through unchanged and is skipped when
          // loading the image.
          if (avatarUrl != null && !avatarUrl.startsWith("http")) {
            avatarUrl = System.getProperty("rophimm.mediaUrl", "https://media.example") + avatarUrl;
          }
          editor.putString("user_avatar", avatarUrl);
          // apply writes to disk asynchronously; the in-memory values update immediately.
          editor.apply();
          
          // Update UI
          if (profile.getName() != null && textTitle != null) {
            textTitle.setText(profile.getName());
          }
          // The views are null-checked because the response can arrive after the view fields were
          // last set.
          if (avatarUrl != null && !avatarUrl.isEmpty() && imageUser != null) {
            Glide.with(LoginSuccessfulDialog.this)
                .load(avatarUrl)
                .circleCrop()
                .into(imageUser);
          }
          
          // Apply Rox style if premium
          applyPremiumStyle(profile.isPremium());
        });
      }
      
      @Override
      public void onError(String error) {
        Log.e(TAG, "Fetch profile error: " + error);
      }
    });
  }
  
  /**
   * Only switches into the premium look. Passing false changes nothing, so a premium background
   * that was already applied is never reverted.
   */
  private void applyPremiumStyle(boolean isPremium) {
    if (getContext() == null) return;
    
    if (isPremium) {
      // Apply Rox background to root view
      if (rootView != null) {
        rootView.setBackgroundResource(R.color.colorBackgroundRox90);
      }
      // Apply Rox background to dialog container
      if (dialogContent != null) {
        dialogContent.setBackgroundResource(R.drawable.bg_dialog_login_successful_rox);
      }
    }
  }
}
