/*
 * Runs a TV device login. It requests a code and QR payload from the auth API, publishes the code
 * and a QR bitmap through LiveData, and polls the status endpoint every two seconds on the main
 * looper. On confirmation it stores the token, the user fields and the login time in the "auth"
 * preferences, then posts isAuthenticated as true. setContext starts the flow, and onCleared stops
 * polling and shuts the API service down. If the request fails, an error is posted and a random
 * six-digit code is shown, with no QR code and no polling.
 */
package com.tv.rophimm.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.tv.rophimm.api.AuthApiService;
import com.tv.rophimm.model.AuthTvRequestResponse;
import com.tv.rophimm.model.AuthTvStatusResponse;

public class LoginViewModel extends ViewModel {
    /**
     * Starts empty; the login screen draws a code only when it has exactly six characters.
     */
    private final MutableLiveData<String> code = new MutableLiveData<>("");
    private final MutableLiveData<String> qrPayload = new MutableLiveData<>("");
    private final MutableLiveData<Bitmap> qrBitmap = new MutableLiveData<>();
    /**
     * The 600-second default and the 300-second countdown are separate values. Both are replaced
     * by the server's expiry only when it is positive.
     */
    private final MutableLiveData<Integer> expiresInSeconds = new MutableLiveData<>(600); // 10 minutes
    private final MutableLiveData<Boolean> isAuthenticated = new MutableLiveData<>(false);
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    private int countdownSeconds = 300; // 5 minutes countdown
    private boolean isGeneratingCode = false;
    private boolean isCheckingAuth = false;
    /**
     * This flag, together with the identity of pollingRunnable, decides whether a status reply
     * schedules another check.
     */
    private boolean isPollingStatus = false;
    /**
     * One service per ViewModel; it is shut down in onCleared.
     */
    private final AuthApiService apiService = new AuthApiService();
    private Context context;
    /**
     * Runnables posted here, including the reposts from the API callbacks, run on the main thread.
     */
    private Handler pollingHandler = new Handler(Looper.getMainLooper());
    private Runnable pollingRunnable;
    
    /**
     * Kiểm tra xem có thể navigate back không
     */
    public boolean canNavigateBack() {
        // Returns true unconditionally, so LoginFragment's back handler always navigates.
        return true;
    }

    /**
     * Set context for API calls and auto-request code on first load
     */
    public void setContext(Context context) {
        // Each non-null call starts a new code request. LoginFragment calls this from
        // onViewCreated, so every recreated view asks for a fresh code.
        this.context = context;
        // Auto-request code khi fragment load lần đầu
        if (context != null) {
            startGenerateCode(true);
        }
    }

    public LiveData<String> getCode() {
        return code;
    }

    public LiveData<Boolean> getIsAuthenticated() {
        return isAuthenticated;
    }

    public LiveData<String> getQrPayload() {
        return qrPayload;
    }

    public LiveData<Bitmap> getQrBitmap() {
        return qrBitmap;
    }

    public LiveData<Integer> getExpiresInSeconds() {
        return expiresInSeconds;
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public int getCountdownSeconds() {
        return countdownSeconds;
    }

    /**
     * Generate auth code via the TV auth request API
     * @param isFirstTime not used
     */
    public void startGenerateCode(boolean isFirstTime) {
        // Reset flag if stuck
        if (isGeneratingCode) {
            isGeneratingCode = false;
        }
        
        // The flag is cleared and then set again, so every call goes on to request a code.
        isGeneratingCode = true;
        callRequestTvAuthApi();
    }

    /**
     * Request a TV auth code and QR payload from the API
     */
    private void callRequestTvAuthApi() {
        // With no context, the request is sent with a null device name.
        String deviceName = context != null 
            ? AuthApiService.getDeviceName(context) 
            : null;
        
        apiService.requestTvAuth(deviceName, new AuthApiService.AuthCallback() {
            @Override
            public void onSuccess(AuthTvRequestResponse response) {
                // A null response posts nothing and starts no polling; only the flag is cleared.
                if (response != null) {
                    Log.d("LoginViewModel", "API request success - Code: " + response.getCode() + ", QR URL: " + response.getQrPayload());
                    
                    // Get code from response
                    String codeToDisplay = response.getCode();
                    // postValue is used because the callback thread is not known; LiveData accepts
                    // postValue from any thread.
                    code.postValue(codeToDisplay);
                    Log.d("LoginViewModel", "Code displayed: " + codeToDisplay);
                    
                    String payloadUrl = response.getQrPayload();
                    qrPayload.postValue(payloadUrl);
                    Log.d("LoginViewModel", "QR Payload URL: " + payloadUrl);
                    
                    // A zero or negative expiry leaves both the LiveData and the countdown
                    // unchanged.
                    if (response.getExpiresInSeconds() > 0) {
                        expiresInSeconds.postValue(response.getExpiresInSeconds());
                        countdownSeconds = response.getExpiresInSeconds();
                    }
                    
                    // Generate QR code bitmap from payload URL
                    generateQrCode(payloadUrl);
                    
                    // Start polling status after code is received - use TV code for polling
                    startPollingStatus(codeToDisplay);
                }
                // Cleared whether or not the response was null.
                isGeneratingCode = false;
            }

            @Override
            public void onError(String error) {
                // LoginFragment only logs this message.
                errorMessage.postValue(error);
                isGeneratingCode = false;
                // Fallback: use random code if API fails
                generateRandomCode();
            }
        });
    }

    /**
     * Start polling to check auth status
     * Poll every 2 seconds until confirmed
     * @param code - Mã TV từ API request để poll status
     */
    private void startPollingStatus(String code) {
        // Verify we have a valid code
        if (code == null || code.isEmpty()) {
            // With no code to check, no polling starts and an existing chain keeps running.
            return;
        }
        
        // Cancel any existing polling first
        stopPollingStatus();
        
        // The call above has already cancelled any earlier chain. Replies still in flight from
        // that chain fail the identity check below and schedule nothing.
        isPollingStatus = true;
        
        // Each run sends one status request, and the next run is scheduled only from its reply. So
        // a chain has at most one request in flight, and checks come two seconds after each reply.
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                // A run that was queued before stopPollingStatus does nothing.
                if (!isPollingStatus) {
                    return;
                }
                // Replies of a chain that a newer one replaced schedule nothing.
                final Runnable chain = this;
                
                // Use TV code for polling status
                apiService.checkTvAuthStatus(code, new AuthApiService.StatusCallback() {
                    @Override
                    public void onSuccess(AuthTvStatusResponse response) {
                        if (response != null) {
                            // A reply that is neither confirmed nor pending schedules nothing, so
                            // polling ends there. The same happens for a null response.
                            if (response.isConfirmed()) {
                                // Status confirmed - login successful, save access_token and user
                                String accessToken = response.getAccessToken();
                                AuthTvStatusResponse.User userInfo = response.getUser();
                                
                                Log.d("LoginViewModel", "Status confirmed - Saving access_token and user");
                                Log.d("LoginViewModel", "Access Token: " + (accessToken != null ? "[received]" : "null"));
                                Log.d("LoginViewModel", "User: " + (userInfo != null ? userInfo.getName() + " (" + userInfo.getEmail() + ")" : "null"));
                                
                                // Save to SharedPreferences
                                if (context != null) {
                                    // This is the file, and "access_token" the key, that
                                    // FavoriteFragment reads its token from.
                                    SharedPreferences prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    
                                    // Null fields are skipped, so values saved by an earlier login
                                    // stay in place.
                                    if (accessToken != null) {
                                        editor.putString("access_token", accessToken);
                                    }
                                    
                                    if (userInfo != null) {
                                        if (userInfo.getId() != null) {
                                            editor.putString("user_id", userInfo.getId());
                                        }
                                        if (userInfo.getName() != null) {
                                            editor.putString("user_name", userInfo.getName());
                                        }
                                        if (userInfo.getEmail() != null) {
                                            editor.putString("user_email", userInfo.getEmail());
                                        }
                                        if (userInfo.getAvatar() != null) {
                                            String avatarUrl = userInfo.getAvatar();
                                            // Thêm base URL nếu chưa có
                                            if (!avatarUrl.startsWith("http")) {
                                                // A relative path is prefixed with the base from the
                                                // "rophimm.mediaUrl" system property, or with the
                                                // built-in default. For example, "/a.jpg" becomes
                                                // that base followed by "/a.jpg".
                                                avatarUrl = System.getProperty("rophimm.mediaUrl", "https://video-site.example") + avatarUrl;
                                            }
                                            editor.putString("user_avatar", avatarUrl);
                                        }
                                    }
                                    
                                    // Stored as epoch milliseconds.
                                    editor.putLong("login_time", System.currentTimeMillis());
                                    // apply updates the in-memory preferences at once and writes
                                    // to disk in the background.
                                    editor.apply();
                                    
                                    Log.d("LoginViewModel", "Access token and user saved to SharedPreferences");
                                }
                                
                                // Update authentication state
                                isAuthenticated.postValue(true);
                                // Clearing the runnable here makes any later reply from this chain
                                // fail the identity check.
                                stopPollingStatus();
                            } else if (response.isPending()) {
                                // Status still pending - continue polling
                                if (isPollingStatus && pollingRunnable == chain) {
                                    pollingHandler.postDelayed(pollingRunnable, 2000); // Poll every 2 seconds
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // On error, continue polling
                        Log.e("LoginViewModel", "Polling error: " + error);
                        // Errors are retried every two seconds, with no limit, while this chain is
                        // the current one.
                        if (isPollingStatus && pollingRunnable == chain) {
                            pollingHandler.postDelayed(pollingRunnable, 2000); // Poll every 2 seconds even on error
                        }
                    }
                });
            }
        };
        
        // Start polling immediately
        pollingHandler.post(pollingRunnable);
    }

    /**
     * Stop polling status
     */
    private void stopPollingStatus() {
        isPollingStatus = false;
        if (pollingRunnable != null) {
            // removeCallbacks drops a queued run. A request already in flight still replies, but
            // nulling the field stops that reply from rescheduling.
            pollingHandler.removeCallbacks(pollingRunnable);
            pollingRunnable = null;
        }
    }

    /**
     * Generate random code - fallback when API fails
     */
    private void generateRandomCode() {
        // Math.random is below 1, so this gives 0 to 999999. The %06d format pads it, for example
        // 4213 becomes "004213", so the result always has six characters.
        int random = (int) (Math.random() * 1000000);
        String codeString = String.format("%06d", random);
        
        code.postValue(codeString);
    }

    /**
     * Generate QR code bitmap from payload URL
     */
    private void generateQrCode(String qrPayloadUrl) {
        // An empty payload leaves any earlier bitmap in place.
        if (qrPayloadUrl == null || qrPayloadUrl.isEmpty()) {
            Log.e("LoginViewModel", "qrPayloadUrl is null or empty, cannot generate QR code");
            return;
        }

        Log.d("LoginViewModel", "Generating QR code from URL: " + qrPayloadUrl);

        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            // Encode the full payload URL
            BitMatrix bitMatrix = writer.encode(qrPayloadUrl, BarcodeFormat.QR_CODE, 512, 512);
            
            // The loops use the matrix's own dimensions rather than the 512 requested.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            
            // RGB_565 has no alpha channel, which is enough for a black-and-white image.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Set modules are drawn black and unset ones white.
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            
            Log.d("LoginViewModel", "QR code generated successfully, size: " + width + "x" + height);
            qrBitmap.postValue(bitmap);
        } catch (Exception e) {
            Log.e("LoginViewModel", "Failed to generate QR code", e);
            errorMessage.postValue("Failed to generate QR code: " + e.getMessage());
        }
    }

    /**
     * Check if entered code matches the generated code
     */
    public void checkAuthCode(String enteredCode) {
        if (isCheckingAuth) {
            return;
        }

        isCheckingAuth = true;

        // Compare enteredCode with the generated code. A match is no login by itself: the server
        // confirms the code (and gives the token) through the status polling.
        String currentCode = code.getValue();
        // A match starts polling again for the current code. A mismatch uses setValue, which
        // LiveData allows only on the main thread.
        if (currentCode != null && currentCode.equals(enteredCode)) {
            startPollingStatus(currentCode);
        } else {
            isAuthenticated.setValue(false);
        }

        isCheckingAuth = false;
    }

    /**
     * Validate 6-digit code format
     */
    public boolean validateCode(String code1, String code2, String code3, String code4, String code5, String code6) {
        // Checks only that each part is non-null and non-empty, not its length or whether it is a
        // digit.
        return code1 != null && !code1.isEmpty() && code2 != null && !code2.isEmpty() && code3 != null && !code3.isEmpty() && 
               code4 != null && !code4.isEmpty() && code5 != null && !code5.isEmpty() && code6 != null && !code6.isEmpty();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        isGeneratingCode = false;
        isCheckingAuth = false;
        // Stopping here means a queued run, or a reply still in flight, cannot schedule further
        // checks after the ViewModel is cleared.
        stopPollingStatus();
        if (apiService != null) {
            apiService.shutdown();
        }
    }
}
