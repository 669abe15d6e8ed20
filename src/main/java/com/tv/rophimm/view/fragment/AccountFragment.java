/*
 * Fills the account screen from the values stored under the auth SharedPreferences: name, email,
 * coin balance, avatar, and a premium flag with its end date. Everything happens once in
 * onViewCreated. Each looked-up view is null-checked, so a layout without a given id just skips
 * that part. The premium flag drives the container and root backgrounds, the coin color and
 * whether the premium rows are shown. A QR image is also generated from a fixed string.
 */
package com.tv.rophimm.view.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.tv.rophimm.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AccountFragment extends Fragment{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false; the fragment framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bind TextViews
        TextView textUsername = view.findViewById(R.id.textUsername);
        TextView textUserEmail = view.findViewById(R.id.textUserEmail);
        TextView textCoin = view.findViewById(R.id.textCoin);

        // Load user info from SharedPreferences
        SharedPreferences prefs = requireContext().getSharedPreferences("auth", Context.MODE_PRIVATE);
        // Defaults fill in any key that is absent.
        String userName = prefs.getString("user_name", "Khách");
        String userEmail = prefs.getString("user_email", "Email chưa cập nhật");
        // Stays empty unless the date below parses, so in that case the premium labels end right
        // after their colon.
        String userPremiumEndTime = "";
        String userAvatar = prefs.getString("user_avatar", "");
        int userCoin = prefs.getInt("user_balance_coin", 0);
        boolean isPremium = prefs.getBoolean("user_is_premium", false);
        String premiumEndDate = prefs.getString("user_premium_end_date", "");

        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
            // The default empty string, or any text not matching the input pattern, throws and is
            // caught, leaving the empty value. parse(String) reads from the start and ignores
            // trailing text such as fractional seconds. Both formats use the default time zone, so
            // the clock time is only reordered into the output pattern, not shifted.
            Date date = inputFormat.parse(premiumEndDate);
            userPremiumEndTime = outputFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Format coin in "k"
        String formattedCoin;
        // Balances of 1000 or more are shown in thousands with one decimal: 1500 gives 1.5k, 1999
        // rounds to 2.0k, and 999 stays 999. The decimal separator follows the default locale.
        if (userCoin >= 1000) {
            double valueInK = userCoin / 1000.0;
            formattedCoin = String.format("%.1fk", valueInK); // One decimal place
        } else {
            formattedCoin = String.valueOf(userCoin);
        }

        // Assign to UI
        if (textUsername != null) textUsername.setText(userName);
        if (textUserEmail != null) textUserEmail.setText(userEmail);
        if (textCoin != null) {
            textCoin.setText(formattedCoin);
        }

        ImageView imageAvatar = view.findViewById(R.id.imageAvatar);
        ImageView imageRox = view.findViewById(R.id.imageRox);
        TextView textRoxExpire = view.findViewById(R.id.textRoxExpire);
        View layoutRox = view.findViewById(R.id.layoutRox);
        TextView textTimeActive = view.findViewById(R.id.textTimeActive);
        TextView textUserEmailRox = view.findViewById(R.id.textUserEmailRox);

        // An empty URL skips loading and keeps the layout's image. Glide ties the request to this
        // fragment's lifecycle.
        if (imageAvatar != null && !userAvatar.isEmpty()) {
            Glide.with(this).load(userAvatar).into(imageAvatar);
        }

        if (imageRox != null) {
            imageRox.setVisibility(isPremium ? View.VISIBLE : View.GONE);
        }

        // Đổi background layout_account_info_container và info view
        View layoutInfoContainer = view.findViewById(R.id.layoutInfo);
        if (layoutInfoContainer != null) {
            layoutInfoContainer.setBackgroundResource(
                    isPremium ? R.drawable.bg_account_info_rox : R.drawable.bg_account_info);
        }
        View layoutAccountFragmentRoot = view.findViewById(R.id.layoutAccountFragmentRoot);
        if (layoutAccountFragmentRoot != null) {
            // Non-premium users get a transparent root instead of the premium background color.
            layoutAccountFragmentRoot.setBackgroundColor(
                    requireContext().getColor(
                            isPremium ? R.color.colorBackgroundRox : android.R.color.transparent));
        }

        // Đổi màu textCoin khi isPremium
        if (textCoin != null) {
            int coinColor = requireContext().getColor(
                    isPremium ? R.color.colorPrimaryRox : R.color.colorPrimary);
            textCoin.setTextColor(coinColor);
        }

        // Premium info
        if (isPremium) {
            if (textRoxExpire != null) {
                textRoxExpire.setText("Hạn sử dụng gói: " + userPremiumEndTime);
                textRoxExpire.setVisibility(View.VISIBLE);
            }
            if (layoutRox != null) {
                layoutRox.setVisibility(View.VISIBLE);
            }

            // Thêm vào 1 TextView để hiển thị thời gian kích hoạt & email gói rox
            if (textTimeActive != null) {
                textTimeActive.setText("Thời gian kích hoạt: " + userPremiumEndTime);
                textTimeActive.setVisibility(View.VISIBLE);
            }
            if (textUserEmailRox != null) {
                textUserEmailRox.setText("Tài khoản ROX: " + userEmail);
                textUserEmailRox.setVisibility(View.VISIBLE);
            }
        } else {
            if (textRoxExpire != null) {
                textRoxExpire.setVisibility(View.GONE);
            }
            if (layoutRox != null) {
                layoutRox.setVisibility(View.GONE);
            }
            if (textTimeActive != null) {
                textTimeActive.setVisibility(View.GONE);
            }
            if (textUserEmailRox != null) {
                textUserEmailRox.setVisibility(View.GONE);
            }
        }


        ImageView imageQR = view.findViewById(R.id.imageQR);
        if (imageQR != null) {
            try {
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                // Encodes to a 400 by 400 pixel bitmap. An encoding error is logged, and the image
                // keeps its layout content.
                Bitmap bitmap = barcodeEncoder.encodeBitmap("https://movies.example", BarcodeFormat.QR_CODE, 400, 400);
                imageQR.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
