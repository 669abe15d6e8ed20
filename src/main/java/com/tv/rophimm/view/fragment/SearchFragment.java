/*
 * Runs a TV search screen whose query is typed on an on-screen keyboard or spoken, and shows
 * matching movies and cast people. Each change to the query is debounced and then sent as two
 * parallel requests, whose answers fill two lists shown under Film and Cast tabs; an empty query
 * shows the discovery panel instead. Helpers switch between the discovery, loading, result and
 * no-result panels using the shared flags hasSearched, moviesLoaded and castsLoaded and the active
 * tab, and they raise the header views again after each switch. The query, tabs and flags are
 * fragment fields, so they outlast the view; onPause records whether results were on screen, and
 * onResume rebuilds that state and focuses the first visible list.
 */
package com.tv.rophimm.view.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.tv.rophimm.R;
import com.tv.rophimm.adapter.CastAdapter;
import com.tv.rophimm.adapter.KeyboardAdapter;
import com.tv.rophimm.adapter.MovieItemAdapter;
import com.tv.rophimm.api.MovieApiService;
import com.tv.rophimm.model.Cast;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.model.MoviePaginationResponse;
import com.tv.rophimm.view.RoBackButton;
import com.tv.rophimm.view.RoFilterTab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SearchFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SearchFragment";
    /**
     * Each keyboard layout holds 36 keys: 26 letters or symbols followed by the digits 1 to 9 and
     * 0, so switching layouts keeps the same grid size and places the digits in the same
     * positions.
     */
    private static final List<String> KEYS_LOWER = Arrays.asList(
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
            "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z",
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"
    );
    private static final List<String> KEYS_UPPER = Arrays.asList(
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"
    );
    private static final List<String> KEYS_SPECIAL = Arrays.asList(
            "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "-", "_",
            "[", "]", "{", "}", ":", ";", "'", "\"", ",", ".", "<", ">", "/", "?",
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"
    );

    private RoBackButton buttonBack;
    private ImageView buttonVoice;
    private View dotsVoice;

    private TextView textSearch;
    private TextView textTabLowerCase;
    private TextView textTabUpperCase;
    private TextView textTabSpecial;
    private DpadRecyclerView recyclerKeyBoard;
    private TextView textSpace;
    private ImageView buttonBackspace;
    private TextView textDeleteAll;

    private TextView textDiscovery;
    private DpadRecyclerView recyclerDiscovery;

    private TextView textResult;
    private RoFilterTab selectionFilm;
    private RoFilterTab selectionCast;
    private DpadRecyclerView recyclerMovieResult;
    private DpadRecyclerView recyclerCastResult;

    private Group groupDiscovery;
    private Group groupNoResult;
    private View layoutLoading;

    private enum KeyboardTab { LOWER, UPPER, SPECIAL }

    private enum ResultTab { FILM, CAST }

    /**
     * Kept in the fragment rather than the view, so a recreated view rebuilds the keyboard on the
     * layout that was last chosen.
     */
    private KeyboardTab currentKeyboardTab = KeyboardTab.LOWER;
    private ResultTab currentResultTab = ResultTab.FILM;

    private KeyboardAdapter keyboardAdapter;

    private MovieItemAdapter movieResultAdapter;
    private CastAdapter castResultAdapter;
    private MovieItemAdapter discoveryAdapter;

    /**
     * The query being built; a field of the fragment, so it survives the view being destroyed and
     * recreated while the fragment sits on the back stack.
     */
    private String searchText = "";
    private int lastFocusedViewId = R.id.recyclerKeyBoard;
    /**
     * True only once both requests of the latest search have answered; false while loading and
     * after a clear, which keeps the no-result panel hidden in those states.
     */
    private boolean hasSearched = false;

    /**
     * Both requests go through this service and answer on callbacks that may arrive off the main
     * thread, which is why each answer is handed back through runOnUiThread.
     */
    private final MovieApiService apiService = new MovieApiService();

    /**
     * Shared by the search debounce and the voice timeout, both on the main thread; onDestroyView
     * empties it in a single call.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending debounced search, kept so the next keystroke can cancel it before it runs.
     */
    private Runnable searchRunnable;

    private final List<Movie> movieResults = new ArrayList<>();
    private final List<Cast> castResults = new ArrayList<>();
    private final List<Movie> discoveryMovies = new ArrayList<>();

    /**
     * Set by the movie and cast callbacks; the search counts as finished only when both are true,
     * in either order.
     */
    private boolean moviesLoaded = false;
    private boolean castsLoaded = false;

    private ObjectAnimator loadingAnimator;

    private ActivityResultLauncher<String> micPermissionLauncher;

    /**
     * Set in onPause from what is visible. True means onResume shows discovery; false means it
     * restores the result area.
     */
    private boolean shouldShowDiscoveryOnResume = true;

    private SpeechRecognizer speechRecognizer;
    /**
     * True from startListening until a result, an error, the timeout or a second press of the
     * voice button; a press while true stops listening instead of starting.
     */
    private boolean isListening = false;
    /** Counts the searches sent and the clears, so only the latest search's answers are shown. */
    private int searchCount;
    /**
     * The posted timeout that ends listening; kept so hideVoiceDots can cancel it once listening
     * ends any other way.
     */
    private Runnable voiceTimeoutRunnable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher has to be registered during creation, before the fragment starts. A grant
        // goes straight on to listening, and a refusal only shows a toast.
        micPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        doStartListening();
                    } else {
                        Toast.makeText(requireContext(),
                                "Cần quyền micro để tìm kiếm giọng nói", Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        // A view recreated on return (Back from a detail) shows the query it keeps.
        textSearch.setText(searchText);

        // Reads the premium flag from the "auth" preferences, defaulting to false, and only swaps
        // the root background colour; nothing else on the screen depends on it.
        SharedPreferences prefs = requireContext().getSharedPreferences("auth", Context.MODE_PRIVATE);
        boolean isPremium = prefs.getBoolean("user_is_premium", false);
        if (isPremium) {
            View layoutRoot = view.findViewById(R.id.layoutRoot);
            if (layoutRoot != null) {
                layoutRoot.setBackgroundResource(R.color.colorBackgroundRox);
            }
        }

        // The keyboard and recyclers need the bound views, and the listeners need the adapters in
        // place, so this order matters.
        setupKeyboard();
        setupRecyclers();
        setupListeners();

        // Start at Discovery
        showDiscovery();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the selection stroke left on items that were focused before leaving, so no item
        // looks selected before focus is placed again.
        clearVisibleStrokes();

        // Example: leaving for a movie detail with results showing makes onPause set the flag to
        // false, so this branch restores the result area instead of discovery.
        if (shouldShowDiscoveryOnResume) {
            showDiscovery();
        } else {
            showResultArea(true);
            // The loader while the search runs, else the active tab's list or the no-result panel.
            showLoading(!hasSearched);
        }

        // Only visible lists are reset; each scrolls back to its first item.
        resetRecyclerPosition(recyclerMovieResult);
        resetRecyclerPosition(recyclerCastResult);
        resetRecyclerPosition(recyclerDiscovery);

        bringHeadersToFront();

        // Focus goes to the movie list, else the cast list, else discovery, else the keyboard, and
        // is posted so it is requested after the pending layout pass.
        View target = resolveFocusTarget();
        if (target != null) {
            target.post(target::requestFocus);
        }
    }

    @Override
    public void onPause() {
        // Skipped when the view is already gone, leaving the previous flag unchanged.
        if (getView() != null) {
            View currentFocus = getView().findFocus();
            if (currentFocus != null) {
                // Walks up from the focused view to find which of the four lists contains it,
                // keeping the last value when focus is elsewhere, such as on the header buttons.
                if (isDescendantOf(currentFocus, recyclerMovieResult)) {
                    lastFocusedViewId = recyclerMovieResult.getId();
                } else if (isDescendantOf(currentFocus, recyclerCastResult)) {
                    lastFocusedViewId = recyclerCastResult.getId();
                } else if (isDescendantOf(currentFocus, recyclerDiscovery)) {
                    lastFocusedViewId = recyclerDiscovery.getId();
                } else if (isDescendantOf(currentFocus, recyclerKeyBoard)) {
                    lastFocusedViewId = recyclerKeyBoard.getId();
                }
            }

            // Any visible part of the result area counts. showDiscovery hides all five views, so
            // the flag stays true while discovery is on screen.
            boolean hasResults = (recyclerMovieResult != null && recyclerMovieResult.getVisibility() == View.VISIBLE)
                    || (recyclerCastResult != null && recyclerCastResult.getVisibility() == View.VISIBLE)
                    || (textResult != null && textResult.getVisibility() == View.VISIBLE)
                    || (selectionFilm != null && selectionFilm.getVisibility() == View.VISIBLE)
                    || (selectionCast != null && selectionCast.getVisibility() == View.VISIBLE);

            shouldShowDiscoveryOnResume = !hasResults;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The animator is stopped while the views still exist; the recognizer is released with the
        // view, and listening ends with it.
        stopLoadingAnimation();
        super.onDestroyView();
        // A pending search or listening timeout would run against the destroyed views.
        searchHandler.removeCallbacksAndMessages(null);
        // Destroying the recognizer also ends any listening still in progress; the field is
        // cleared so the next voice press builds a new one.
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
            isListening = false;
        }
    }

    private void bindViews(View root) {
        buttonBack = root.findViewById(R.id.buttonBack);
        buttonVoice = root.findViewById(R.id.buttonVoice);
        dotsVoice = root.findViewById(R.id.dotsVoice);
        textSearch = root.findViewById(R.id.textSearch);
        textTabLowerCase = root.findViewById(R.id.textTabLowerCase);
        textTabUpperCase = root.findViewById(R.id.textTabUpperCase);
        textTabSpecial = root.findViewById(R.id.textTabSpecial);
        recyclerKeyBoard = root.findViewById(R.id.recyclerKeyBoard);
        textSpace = root.findViewById(R.id.textSpace);
        buttonBackspace = root.findViewById(R.id.buttonBackspace);
        textDeleteAll = root.findViewById(R.id.textDeleteAll);
        textDiscovery = root.findViewById(R.id.textDiscovery);
        recyclerDiscovery = root.findViewById(R.id.recyclerDiscovery);
        textResult = root.findViewById(R.id.textResult);
        selectionFilm = root.findViewById(R.id.selectionFilm);
        selectionCast = root.findViewById(R.id.selectionCast);
        recyclerMovieResult = root.findViewById(R.id.recyclerMovieResult);
        recyclerCastResult = root.findViewById(R.id.recyclerCastResult);
        groupDiscovery = root.findViewById(R.id.groupDiscovery);
        groupNoResult = root.findViewById(R.id.groupNoResult);
        layoutLoading = root.findViewById(R.id.layoutLoading);
    }

    /**
     * Copies the key list of the current layout into a new ArrayList, so the adapter does not hold
     * the fixed-size Arrays.asList list. Each key press appends its text to the query and triggers
     * the debounce, exactly as the space key does.
     */
    private void setupKeyboard() {
        keyboardAdapter = new KeyboardAdapter(new ArrayList<>(currentKeyboardTab == KeyboardTab.UPPER ? KEYS_UPPER
                : currentKeyboardTab == KeyboardTab.SPECIAL ? KEYS_SPECIAL : KEYS_LOWER), key -> {
            searchText += key;
            textSearch.setText(searchText);
            onSearchTextChanged(searchText);
        });
        // Item animations are turned off on every recycler here, so data changes redraw without
        // animation.
        recyclerKeyBoard.setItemAnimator(null);
        recyclerKeyBoard.setAdapter(keyboardAdapter);
        updateTabUI();
    }

    /**
     * Choosing the layout already active does nothing. Otherwise the adapter gets the new key list
     * and the three tab headers are restyled.
     */
    private void switchKeyboardTab(KeyboardTab tab) {
        if (currentKeyboardTab == tab) return;
        currentKeyboardTab = tab;
        switch (tab) {
            case LOWER:
                keyboardAdapter.updateKeys(KEYS_LOWER);
                break;
            case UPPER:
                keyboardAdapter.updateKeys(KEYS_UPPER);
                break;
            case SPECIAL:
                keyboardAdapter.updateKeys(KEYS_SPECIAL);
                break;
        }
        updateTabUI();
    }

    private void updateTabUI() {
        setTabStyle(textTabLowerCase, currentKeyboardTab == KeyboardTab.LOWER);
        setTabStyle(textTabUpperCase, currentKeyboardTab == KeyboardTab.UPPER);
        setTabStyle(textTabSpecial, currentKeyboardTab == KeyboardTab.SPECIAL);
    }

    /**
     * All tabs share one background drawable; only the selected state differs, and the drawable is
     * assumed to react to it. A missing tab view is skipped.
     */
    private void setTabStyle(TextView tv, boolean selected) {
        if (tv == null) return;
        tv.setBackgroundResource(R.drawable.bg_keyboard_item);
        tv.setSelected(selected);
    }

    private void setupRecyclers() {
        // Both movie adapters and the cast adapter share the fragment's lists by reference, so the
        // callbacks and clearResults change these lists in place and then notify.
        movieResultAdapter = new MovieItemAdapter(movieResults, true, MovieItemAdapter.STYLE_FAVORITE, this::navigateToMovieDetail);
        recyclerMovieResult.setItemAnimator(null);
        recyclerMovieResult.setAdapter(movieResultAdapter);

        castResultAdapter = new CastAdapter(castResults, this::navigateToCastDetail);
        recyclerCastResult.setItemAnimator(null);
        recyclerCastResult.setAdapter(castResultAdapter);

        discoveryAdapter = new MovieItemAdapter(discoveryMovies, true, MovieItemAdapter.STYLE_FAVORITE, this::navigateToMovieDetail);
        recyclerDiscovery.setItemAnimator(null);
        recyclerDiscovery.setAdapter(discoveryAdapter);
    }

    private void setupListeners() {
        textTabLowerCase.setOnClickListener(this);
        textTabUpperCase.setOnClickListener(this);
        textTabSpecial.setOnClickListener(this);
        textSpace.setOnClickListener(this);
        buttonBackspace.setOnClickListener(this);
        textDeleteAll.setOnClickListener(this);
        buttonBack.setOnClickListener(this);
        // The voice button and the two result tabs are null-checked because the layout may not
        // contain them; the other views are used without checks.
        if (buttonVoice != null) {
            buttonVoice.setOnClickListener(this);
        }
        if (selectionFilm != null) selectionFilm.setOnClickListener(this);
        if (selectionCast != null) selectionCast.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tabs switch the keyboard layout; space, backspace and delete-all edit the query and
        // trigger the debounce; the voice button starts or stops listening; Film and Cast switch
        // the result list.
        int id = v.getId();
        if (id == R.id.textTabLowerCase) {
            switchKeyboardTab(KeyboardTab.LOWER);
        } else if (id == R.id.textTabUpperCase) {
            switchKeyboardTab(KeyboardTab.UPPER);
        } else if (id == R.id.textTabSpecial) {
            switchKeyboardTab(KeyboardTab.SPECIAL);
        } else if (id == R.id.textSpace) {
            searchText += " ";
            textSearch.setText(searchText);
            onSearchTextChanged(searchText);
        } else if (id == R.id.buttonBackspace) {
            // Backspace on an empty query does nothing and sends no search.
            if (!searchText.isEmpty()) {
                // Removes one UTF-16 unit. For example, "abc" becomes "ab" and a new search for
                // "ab" is scheduled.
                searchText = searchText.substring(0, searchText.length() - 1);
                textSearch.setText(searchText);
                onSearchTextChanged(searchText);
            }
        } else if (id == R.id.textDeleteAll) {
            // Clearing goes through onSearchTextChanged with an empty string, which shows
            // discovery and drops any search still running.
            searchText = "";
            textSearch.setText("");
            onSearchTextChanged("");
        } else if (id == R.id.buttonBack) {
            if (getView() != null) {
                Navigation.findNavController(getView()).popBackStack();
            }
        } else if (id == R.id.buttonVoice) {
            startVoiceSearch();
        } else if (id == R.id.selectionFilm) {
            switchResultTab(ResultTab.FILM);
        } else if (id == R.id.selectionCast) {
            switchResultTab(ResultTab.CAST);
        }
    }

    /**
     * Without the microphone permission, this asks for it and returns; the launcher callback
     * resumes at doStartListening once permission is granted.
     */
    private void startVoiceSearch() {
        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
            return;
        }
        doStartListening();
    }

    /**
     * Acts as a toggle: a second press while listening stops listening and starts nothing.
     */
    private void doStartListening() {
        if (isListening) {
            stopListening();
            return;
        }

        // On devices without a recognition service, this shows a toast and returns before any
        // recognizer is created.
        if (!SpeechRecognizer.isRecognitionAvailable(requireContext())) {
            Toast.makeText(requireContext(),
                    "Thiết bị không hỗ trợ nhận diện giọng nói", Toast.LENGTH_SHORT).show();
            return;
        }

        // A recognizer left over from an earlier session is destroyed, so only one is live at a
        // time.
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(requireContext());
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                Log.d(TAG, "Voice: Ready");
            }

            @Override
            public void onBeginningOfSpeech() {
                Log.d(TAG, "Voice: Started");
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
                Log.d(TAG, "Voice: Ended");
            }

            // Any recognition error ends listening, restores the mic button, cancels the timeout
            // and shows the numeric error code in a toast.
            @Override
            public void onError(int error) {
                isListening = false;
                hideVoiceDots();
                Toast.makeText(requireContext(), "Lỗi nhận diện: " + error, Toast.LENGTH_SHORT).show();
            }

            // Only the first and best match becomes the query, replacing any typed text, and it
            // goes through the same debounce as typing. When there are no matches, the query keeps
            // its previous value.
            @Override
            public void onResults(Bundle results) {
                isListening = false;
                hideVoiceDots();
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty()) {
                    searchText = matches.get(0);
                    textSearch.setText(searchText);
                    onSearchTextChanged(searchText);
                }
            }

            // Partial matches only update the displayed text; searchText is left unchanged until
            // the final result arrives, so a session that ends in an error leaves the old query in
            // the field while searchText still holds it.
            @Override
            public void onPartialResults(Bundle partialResults) {
                ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty()) {
                    if (textSearch != null) {
                        textSearch.setText(matches.get(0));
                    }
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });

        // Requests free-form recognition in Vietnamese, with partial results, so that
        // onPartialResults gets called.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "vi-VN");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        // The dots and the timeout start before listening begins, and the flag is set before the
        // call, so a callback arriving afterwards finds it set.
        showVoiceDots();
        isListening = true;
        speechRecognizer.startListening(intent);
    }

    /**
     * Asks the recognizer to stop and resets the UI straight away; the recognizer itself is kept
     * and replaced on the next start.
     */
    private void stopListening() {
        isListening = false;
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
        }
        hideVoiceDots();
    }

    /**
     * Swaps the mic button for the listening dots and arms a fresh 15000 ms timeout; any earlier
     * timeout is cancelled first so only one is ever pending.
     */
    private void showVoiceDots() {
        if (buttonVoice != null) {
            buttonVoice.setVisibility(View.GONE);
        }
        if (dotsVoice != null) {
            dotsVoice.setVisibility(View.VISIBLE);
        }

        if (voiceTimeoutRunnable != null) {
            searchHandler.removeCallbacks(voiceTimeoutRunnable);
        }
        // When no result or error arrives within 15 seconds, listening stops and a toast is shown.
        voiceTimeoutRunnable = () -> {
            stopListening();
            Toast.makeText(requireContext(), "Hết thời gian nghe", Toast.LENGTH_SHORT).show();
        };
        searchHandler.postDelayed(voiceTimeoutRunnable, 15000);
    }

    /**
     * Every path that ends listening calls this, which both restores the button and cancels the
     * timeout.
     */
    private void hideVoiceDots() {
        if (buttonVoice != null) {
            buttonVoice.setVisibility(View.VISIBLE);
        }
        if (dotsVoice != null) {
            dotsVoice.setVisibility(View.GONE);
        }
        if (voiceTimeoutRunnable != null) {
            searchHandler.removeCallbacks(voiceTimeoutRunnable);
            voiceTimeoutRunnable = null;
        }
    }

    /**
     * Debounces queries: each call cancels the pending search and schedules a new one 500 ms
     * later. Typing "a" then "b" within that time sends only "ab".
     */
    private void onSearchTextChanged(String keyword) {
        if (searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }
        // A blank or whitespace-only query, such as "  ", shows discovery at once and drops any
        // search still running, without any delay.
        if (keyword.trim().isEmpty()) {
            showDiscovery();
            clearResults();
            return;
        }
        // The keyword is trimmed when the search runs, so " ab " searches for "ab".
        searchRunnable = () -> performSearch(keyword.trim());
        searchHandler.postDelayed(searchRunnable, 500);
    }

    private void clearVisibleStrokes() {
        clearRecyclerStrokes(recyclerMovieResult);
        clearRecyclerStrokes(recyclerCastResult);
        clearRecyclerStrokes(recyclerDiscovery);
    }

    /**
     * Only item views currently attached to the recycler are touched; views bound later are left
     * to their adapter.
     */
    private void clearRecyclerStrokes(DpadRecyclerView recycler) {
        if (recycler == null) return;
        int count = recycler.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = recycler.getChildAt(i);
            if (child != null) {
                View stroke = child.findViewById(R.id.viewSelectedStroke);
                if (stroke != null) {
                    stroke.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Hidden or missing lists are skipped. The reset is posted so it runs after pending layout,
     * and any exception it throws is ignored.
     */
    private void resetRecyclerPosition(DpadRecyclerView recycler) {
        if (recycler == null) return;
        if (recycler.getVisibility() != View.VISIBLE) return;

        recycler.post(() -> {
            try {
                // The selection is cleared, the list scrolled to the top, and then the first item
                // selected.
                recycler.setSelectedPosition(-1);
                recycler.scrollToPosition(0);
                recycler.setSelectedPosition(0);
                recycler.requestLayout();
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * bringToFront moves each header to the end of its parent's child order, so it draws above the
     * result, discovery and loading views that were just shown. Does nothing without a view.
     */
    private void bringHeadersToFront() {
        View root = getView();
        if (root == null) return;
        if (buttonBack != null) buttonBack.bringToFront();
        if (buttonVoice != null) buttonVoice.bringToFront();
        if (dotsVoice != null) dotsVoice.bringToFront();
        if (textSearch != null) textSearch.bringToFront();
        if (textDiscovery != null) textDiscovery.bringToFront();
        if (textResult != null) textResult.bringToFront();
        if (selectionFilm != null) selectionFilm.bringToFront();
        if (selectionCast != null) selectionCast.bringToFront();

        // The no-result image and texts are looked up here rather than bound, and each is skipped
        // if the layout lacks it.
        View imageNotFound = root.findViewById(R.id.imageNotFound);
        View textNoResult = root.findViewById(R.id.textNoResult);
        View textMessageNoResult = root.findViewById(R.id.textMessageNoResult);
        if (imageNotFound != null) imageNotFound.bringToFront();
        if (textNoResult != null) textNoResult.bringToFront();
        if (textMessageNoResult != null) textMessageNoResult.bringToFront();
    }

    /**
     * Returns null when the fragment is not attached or has no view, so onResume requests no
     * focus.
     */
    private View resolveFocusTarget() {
        if (!isAdded() || getView() == null) return null;

        if (recyclerMovieResult != null && recyclerMovieResult.getVisibility() == View.VISIBLE) {
            return recyclerMovieResult;
        }
        if (recyclerCastResult != null && recyclerCastResult.getVisibility() == View.VISIBLE) {
            return recyclerCastResult;
        }
        if (recyclerDiscovery != null && recyclerDiscovery.getVisibility() == View.VISIBLE) {
            return recyclerDiscovery;
        }
        // The keyboard is the fallback when no list is visible, for example while the loader or
        // the no-result panel shows.
        return recyclerKeyBoard;
    }

    /**
     * Climbs the parent chain until a parent that is not a View, such as the window root. For
     * example, a card inside recyclerMovieResult returns true for that recycler and false for the
     * keyboard.
     */
    private boolean isDescendantOf(View child, View possibleAncestor) {
        if (child == null || possibleAncestor == null) return false;
        if (child == possibleAncestor) return true;
        while (child.getParent() instanceof View) {
            child = (View) child.getParent();
            if (child == possibleAncestor) return true;
        }
        return false;
    }

    private void performSearch(String keyword) {
        // Stamps this search; the callbacks below compare the stamp with searchCount before
        // touching the lists.
        final int search = ++searchCount;
        showResultArea(true);
        moviesLoaded = false;
        castsLoaded = false;
        // Clearing both loaded flags and hasSearched before showing the loader keeps it up until
        // both requests answer, and keeps the no-result panel away while loading.
        hasSearched = false;
        showLoading(true);
        if (groupNoResult != null) groupNoResult.setVisibility(View.GONE);

        // Both requests ask for page 1 and run at the same time; their callbacks may finish in
        // either order.
        apiService.searchMovies(keyword, 1, new MovieApiService.ApiCallback<MoviePaginationResponse>() {
            @Override
            public void onSuccess(MoviePaginationResponse response) {
                // Answers that arrive after the fragment has left its activity are dropped before
                // any UI work.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    if (search != searchCount) return; // a later search or a cleared query replaced this one
                    movieResults.clear();
                    // A null response, or null movies, leaves the list empty, which later shows
                    // the no-result panel for the Film tab.
                    if (response != null && response.getMovies() != null) {
                        movieResults.addAll(response.getMovies());
                    }
                    movieResultAdapter.notifyDataSetChanged();
                    moviesLoaded = true;
                    checkBothLoaded();
                });
            }

            // A failed request counts as an empty answer, so the search still finishes and the
            // loader goes away.
            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    if (search != searchCount) return; // a later search or a cleared query replaced this one
                    movieResults.clear();
                    movieResultAdapter.notifyDataSetChanged();
                    moviesLoaded = true;
                    checkBothLoaded();
                });
            }
        });

        apiService.searchCasts(keyword, 1, new MovieApiService.ApiCallback<List<Cast>>() {
            @Override
            public void onSuccess(List<Cast> response) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    if (search != searchCount) return; // a later search or a cleared query replaced this one
                    castResults.clear();
                    // A null cast list is treated as an empty one.
                    if (response != null) {
                        castResults.addAll(response);
                    }
                    castResultAdapter.notifyDataSetChanged();
                    castsLoaded = true;
                    checkBothLoaded();
                });
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    if (search != searchCount) return; // a later search or a cleared query replaced this one
                    castResults.clear();
                    castResultAdapter.notifyDataSetChanged();
                    castsLoaded = true;
                    checkBothLoaded();
                });
            }
        });
    }

    /**
     * Runs after each answer but acts only once both have arrived. Example: movies arrive first
     * and do nothing here; cast arrives next and the search finishes.
     */
    private void checkBothLoaded() {
        if (moviesLoaded && castsLoaded) {
            showLoading(false);
            // hasSearched is set after showLoading(false), which therefore skipped the no-result
            // check, so the check is made explicitly on the next line.
            hasSearched = true;
            updateNoResultVisibility();
        }
    }

    /**
     * Hides every part of the result area and the loader. The lists and flags are left alone;
     * callers that need them empty call clearResults too.
     */
    private void showDiscovery() {
        if (groupDiscovery != null) groupDiscovery.setVisibility(View.VISIBLE);
        if (textResult != null) textResult.setVisibility(View.GONE);
        if (selectionFilm != null) selectionFilm.setVisibility(View.GONE);
        if (selectionCast != null) selectionCast.setVisibility(View.GONE);
        if (recyclerMovieResult != null) recyclerMovieResult.setVisibility(View.GONE);
        if (recyclerCastResult != null) recyclerCastResult.setVisibility(View.GONE);
        if (groupNoResult != null) groupNoResult.setVisibility(View.GONE);
        // hasSearched can still be true here, so hiding the loader may run the no-result check; on
        // the keyboard path, clearResults then hides the panel.
        showLoading(false);
        bringHeadersToFront();
    }

    /**
     * Swaps discovery for the result header and tabs, or the reverse. Neither tab is highlighted
     * while hidden, and the recycler of the active tab is shown.
     */
    private void showResultArea(boolean show) {
        if (groupDiscovery != null) groupDiscovery.setVisibility(show ? View.GONE : View.VISIBLE);
        if (textResult != null) textResult.setVisibility(show ? View.VISIBLE : View.GONE);
        if (selectionFilm != null) {
            selectionFilm.setVisibility(show ? View.VISIBLE : View.GONE);
            selectionFilm.setSelection(currentResultTab == ResultTab.FILM && show);
        }
        if (selectionCast != null) {
            selectionCast.setVisibility(show ? View.VISIBLE : View.GONE);
            selectionCast.setSelection(currentResultTab == ResultTab.CAST && show);
        }
        toggleResultRecyclers();
        bringHeadersToFront();
    }

    private void switchResultTab(ResultTab tab) {
        // Choosing the active tab again does nothing. Otherwise the highlight moves, the matching
        // recycler is shown, and the no-result check reruns against the newly chosen list.
        if (currentResultTab == tab) return;
        currentResultTab = tab;
        if (selectionFilm != null) {
            selectionFilm.setSelection(tab == ResultTab.FILM);
        }
        if (selectionCast != null) {
            selectionCast.setSelection(tab == ResultTab.CAST);
        }
        toggleResultRecyclers();
        updateNoResultVisibility();
    }

    /**
     * Shows exactly one of the two result recyclers, chosen by the active tab.
     */
    private void toggleResultRecyclers() {
        boolean showFilm = currentResultTab == ResultTab.FILM;
        if (recyclerMovieResult != null) recyclerMovieResult.setVisibility(showFilm ? View.VISIBLE : View.GONE);
        if (recyclerCastResult != null) recyclerCastResult.setVisibility(showFilm ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks only the list of the active tab. For example, with no movies but three cast results,
     * the Film tab shows the no-result panel and the Cast tab shows the cast list.
     */
    private void updateNoResultVisibility() {
        // Returns without changes before a search finishes, leaving whatever the loader or the
        // result area set.
        if (groupNoResult == null || !hasSearched) return;
        List<?> list = currentResultTab == ResultTab.FILM ? movieResults : castResults;
        boolean empty = list.isEmpty();
        groupNoResult.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            if (recyclerMovieResult != null) recyclerMovieResult.setVisibility(View.GONE);
            if (recyclerCastResult != null) recyclerCastResult.setVisibility(View.GONE);
        } else {
            toggleResultRecyclers();
        }
        bringHeadersToFront();
    }

    /**
     * Resets the flags and empties both lists in place so the adapters show nothing. Answers of a
     * search still running are dropped.
     */
    private void clearResults() {
        // Advancing the counter makes every callback of an earlier search fail its stamp check, so
        // late answers cannot refill the lists.
        searchCount++;
        hasSearched = false;
        moviesLoaded = false;
        castsLoaded = false;
        movieResults.clear();
        castResults.clear();
        movieResultAdapter.notifyDataSetChanged();
        castResultAdapter.notifyDataSetChanged();
        if (groupNoResult != null) groupNoResult.setVisibility(View.GONE);
        showLoading(false);
    }

    /**
     * Passes the movie as a Parcelable under the "movie" key to the detail destination; a null
     * movie or a missing view does nothing.
     */
    private void navigateToMovieDetail(Movie movie) {
        if (movie == null || getView() == null) return;
        Bundle args = new Bundle();
        args.putParcelable("movie", movie);
        Navigation.findNavController(getView()).navigate(R.id.goToMovieDetail, args);
    }

    private void navigateToCastDetail(Cast cast) {
        if (cast == null || getView() == null) return;
        Bundle args = new Bundle();
        args.putParcelable("cast", cast);
        Navigation.findNavController(getView()).navigate(R.id.goToCastDetail, args);
    }

    /**
     * Showing the loader hides both recyclers and the no-result panel; hiding it lets the
     * no-result check restore the right view once a search has finished.
     */
    private void showLoading(boolean show) {
        if (layoutLoading == null) return;
        layoutLoading.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {
            startLoadingAnimation();
            if (recyclerMovieResult != null) recyclerMovieResult.setVisibility(View.GONE);
            if (recyclerCastResult != null) recyclerCastResult.setVisibility(View.GONE);
            if (groupNoResult != null) groupNoResult.setVisibility(View.GONE);
        } else {
            stopLoadingAnimation();
            if (hasSearched) updateNoResultVisibility();
        }
    }

    /**
     * Pulses the loader's alpha between 0.3 and 1, 800 ms each way, reversing forever. A running
     * animator is cancelled first so repeated calls never stack.
     */
    private void startLoadingAnimation() {
        if (layoutLoading == null) return;
        if (loadingAnimator != null) loadingAnimator.cancel();
        loadingAnimator = ObjectAnimator.ofFloat(layoutLoading, "alpha", 0.3f, 1f);
        loadingAnimator.setDuration(800);
        loadingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        loadingAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        loadingAnimator.start();
    }

    /**
     * Cancelling leaves the alpha at whatever value it had reached, so it is reset to 1 for the
     * next time the loader is shown.
     */
    private void stopLoadingAnimation() {
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
            loadingAnimator = null;
        }
        if (layoutLoading != null) {
            layoutLoading.setAlpha(1f);
        }
    }
}
