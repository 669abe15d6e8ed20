/*
 * Shows a movie's episodes in a dialog, grouped by season and then by server, with each server's
 * list split into pages of ten. On creation it reads all its data once from the hosting activity
 * through Host and groups and sorts that data into a nested map. It then picks the starting
 * season, server and page and wires four adapters: seasons, servers, pages and the episodes of one
 * page. Season, server and page clicks update the shared activeSeason, activeServer and
 * activeChunkIndex fields. They then re-run bindSeasonAndServers, rebuildChunksAndShowEpisodes or
 * showCurrentChunkEpisodes, which redraw from that state. Picking an episode passes it to the host
 * and closes the dialog.
 */
package com.tv.rophimm.view.dialog;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.rubensousa.dpadrecyclerview.OnViewHolderSelectedListener;
import com.tv.rophimm.R;
import com.tv.rophimm.model.Episode;
import com.tv.rophimm.view.RoButton;
import com.tv.rophimm.view.RoSelectionSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Works only inside an activity that implements Host. Otherwise onViewCreated dismisses the dialog
 * before any view or adapter is set up.
 */
public class EpisodeListDialogFragment extends DialogFragment {

    /**
     * Supplies the dialog's input, read once in onViewCreated, and receives the chosen episode.
     * onEpisodeChosen is called just before the dialog dismisses itself.
     */
    public interface Host {
        List<Episode> getAllEpisodesForList();

        int getCurrentSeasonNumberForList();

        String getCurrentServerForList();

        String getMoviePosterForList();
        
        /**
         * May return null, in which case no episode is preferred and focus lands on the first row
         * of the shown page.
         */
        Integer getCurrentEpisodeIdForList();

        void onEpisodeChosen(Episode episode);
    }

    /**
     * Creates a fresh instance each time and adds it under a fixed tag.
     */
    public static void show(FragmentManager fm) {
        new EpisodeListDialogFragment().show(fm, "episode_list_dialog");
    }

    private Host host;
    private RoButton buttonSeason;
    private DpadRecyclerView dpadEpisodeTypes;
    private DpadRecyclerView dpadEpisodeList;
    private DpadRecyclerView dpadEpisodeChunk;

    private View selectionOverlayView;
    private View layoutSeason;
    private DpadRecyclerView recyclerSeason;

    private EpisodeAdapter episodeAdapter;
    private EpisodeTypeAdapter typeAdapter;
    private EpisodeChunkAdapter chunkAdapter;
    private SeasonDialogAdapter seasonAdapter;

    /**
     * Maps season number to server name to that server's sorted episodes. LinkedHashMap keeps
     * servers in the order they first appear in the source list, and that order decides which
     * server counts as first for a season.
     */
    private final Map<Integer, Map<String, List<Episode>>> episodesBySeasonAndServer = new LinkedHashMap<>();
    /**
     * Season numbers in ascending order. SeasonDialogAdapter holds this same list object, so it
     * sees whatever buildEpisodeStructure put in it.
     */
    private final List<Integer> seasonList = new ArrayList<>();

    /**
     * The starting values are used only when there are no episodes. Otherwise
     * buildEpisodeStructure and onViewCreated replace them.
     */
    private int activeSeason = 1;
    private String activeServer = "";
    private int activeChunkIndex = 0;

    // Episode hiện tại cần focus vào (nếu có)
    private Integer desiredEpisodeId = null;

    /**
     * For example, 23 episodes become pages of indices 0–9, 10–19 and 20–22.
     */
    private static final int CHUNK_SIZE = 10;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Clears the dialog frame and asks for no title bar while the view is still being created.
        // requestFeature only takes effect before the dialog's content is set.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.fragment_player_episode_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any activity that does not implement Host leaves host null, which ends setup at once.
        if (getActivity() instanceof Host) {
            host = (Host) getActivity();
        } else {
            host = null;
        }
        if (host == null) {
            dismiss();
            return;
        }

        buttonSeason = view.findViewById(R.id.buttonSeason);

        dpadEpisodeTypes = view.findViewById(R.id.dpadEpisodeTypes);
        dpadEpisodeList = view.findViewById(R.id.dpadEpisodeList);
        dpadEpisodeChunk = view.findViewById(R.id.dpadEpisodeChunk);

        selectionOverlayView = view.findViewById(R.id.selectionOverlayView);

        layoutSeason = view.findViewById(R.id.layoutSeason);
        recyclerSeason = view.findViewById(R.id.recyclerSeason);

        // Grouping comes first, because the checks below look up the host's season and server in
        // the grouped map.
        buildEpisodeStructure(host.getAllEpisodesForList());

        // Lấy thông tin episode hiện tại để focus
        desiredEpisodeId = host.getCurrentEpisodeIdForList();

        String moviePosterUrl = host.getMoviePosterForList();
        Log.d("EpisodeListDialogFragment", "moviePosterUrl:" + moviePosterUrl);

        int hostSeason = host.getCurrentSeasonNumberForList();
        String hostServer = host.getCurrentServerForList();

        // Keeps the host's season only if it exists in the data. For example, a host season of 3
        // with only seasons 1 and 2 keeps season 1, which buildEpisodeStructure already chose.
        if (hostSeason > 0 && episodesBySeasonAndServer.containsKey(hostSeason)) {
            activeSeason = hostSeason;
        }

        Map<String, List<Episode>> serverMap = episodesBySeasonAndServer.get(activeSeason);
        if (serverMap != null && !serverMap.isEmpty()) {
            // Prefers the host's server if it is present in this season. Otherwise it keeps the
            // current server if valid, or else takes the season's first server.
            if (hostServer != null && !hostServer.isEmpty() && serverMap.containsKey(hostServer)) {
                activeServer = hostServer;
            } else if (activeServer == null || activeServer.isEmpty() || !serverMap.containsKey(activeServer)) {
                activeServer = serverMap.keySet().iterator().next();
            }
        }

        // All adapters start empty. The final bindSeasonAndServers call fills them once every view
        // has its adapter.
        episodeAdapter = new EpisodeAdapter(new ArrayList<>(), episode -> {
            if (host != null) host.onEpisodeChosen(episode);
            dismiss();
        }, moviePosterUrl);

        // A server change starts at page 0, but rebuildChunksAndShowEpisodes may move it to the
        // page holding the host's current episode.
        typeAdapter = new EpisodeTypeAdapter(new ArrayList<>(), "", server -> {
            activeServer = server;
            activeChunkIndex = 0;
            rebuildChunksAndShowEpisodes();
        });

        // A page click changes only the shown episodes. The page list itself is not rebuilt.
        chunkAdapter = new EpisodeChunkAdapter(new ArrayList<>(), 0, chunkIndex -> {
            activeChunkIndex = chunkIndex;
            showCurrentChunkEpisodes();
        });

        if (dpadEpisodeList != null) {
            dpadEpisodeList.setHasFixedSize(true);
            dpadEpisodeList.setAdapter(episodeAdapter);
            // Shows the highlight overlay as soon as a row in the episode list becomes selected.
            dpadEpisodeList.addOnViewHolderSelectedListener(new OnViewHolderSelectedListener() {
                @Override
                public void onViewHolderSelected(DpadRecyclerView parent, RecyclerView.ViewHolder child, int position, int subPosition) {
                    if (selectionOverlayView != null) {
                        selectionOverlayView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onViewHolderDeselected(DpadRecyclerView parent, RecyclerView.ViewHolder child) {
                }

                @Override
                public void onViewHolderSelectedAndAligned(DpadRecyclerView parent, RecyclerView.ViewHolder child, int position, int subPosition) {
                }
            });
            // Checked on every focus change in the dialog, so the overlay is hidden whenever focus
            // moves to the server, page or season controls.
            view.getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> {
                if (dpadEpisodeList != null && selectionOverlayView != null) {
                    selectionOverlayView.setVisibility(dpadEpisodeList.hasFocus() ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }

        if (dpadEpisodeTypes != null) {
            dpadEpisodeTypes.setHasFixedSize(true);
            dpadEpisodeTypes.setAdapter(typeAdapter);
        }

        if (dpadEpisodeChunk != null) {
            dpadEpisodeChunk.setAdapter(chunkAdapter);

        }

        if (buttonSeason != null) {
            buttonSeason.setOnClickListener(v -> showSeasonOverlay());
        }

        if (layoutSeason != null) {
            layoutSeason.setOnClickListener(v -> hideSeasonOverlay());
        }

        if (recyclerSeason != null) {
            recyclerSeason.setHasFixedSize(true);
            recyclerSeason.setSpanCount(1);
            recyclerSeason.setClipToPadding(false);
            // Uses the same padding on all four sides of the season list, and clipToPadding false
            // lets rows scroll into that padding.
            int spaceHorizontalPx = getResources().getDimensionPixelSize(R.dimen.dp_24);
            int spaceVerticalPx = getResources().getDimensionPixelSize(R.dimen.dp_24);
            recyclerSeason.setPadding(
                    spaceHorizontalPx,
                    spaceVerticalPx,
                    spaceHorizontalPx,
                    spaceVerticalPx
            );

            // Adds space only below each season row, not above or beside it.
            recyclerSeason.addItemDecoration(new RecyclerView.ItemDecoration() {
                final int space = getResources().getDimensionPixelSize(R.dimen.dp_18);

                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                           @NonNull RecyclerView parent,
                                           @NonNull RecyclerView.State state) {
                    outRect.bottom = space;
                }
            });
            // A new season resets to page 0 and to that season's first server. An empty season
            // gets an empty server name, which bindSeasonAndServers then replaces.
            seasonAdapter = new SeasonDialogAdapter(seasonList, activeSeason, newSeason -> {
                activeSeason = newSeason;
                activeChunkIndex = 0;
                Map<String, List<Episode>> nextServers = episodesBySeasonAndServer.get(activeSeason);
                if (nextServers != null && !nextServers.isEmpty()) {
                    activeServer = nextServers.keySet().iterator().next();
                } else {
                    activeServer = "";
                }
                hideSeasonOverlay();
                bindSeasonAndServers();
            });
            recyclerSeason.setAdapter(seasonAdapter);
        }

        // First fill of the server, page and episode lists from the state chosen above.
        bindSeasonAndServers();
    }

    /**
     * Builds the season → server → episodes map and the sorted season list from the host's flat
     * list. Null entries are skipped. A missing season number counts as season 1, and a missing
     * server falls into a fixed default bucket.
     */
    private void buildEpisodeStructure(List<Episode> source) {
        episodesBySeasonAndServer.clear();
        seasonList.clear();

        for (Episode ep : source) {
            if (ep == null) continue;
            int season = ep.getSeasonNumber() != null ? ep.getSeasonNumber() : 1;
            String server = ep.getServer() != null ? ep.getServer() : "Mặc định";

            Map<String, List<Episode>> bySv = episodesBySeasonAndServer.get(season);
            if (bySv == null) {
                bySv = new LinkedHashMap<>();
                episodesBySeasonAndServer.put(season, bySv);
            }

            List<Episode> list = bySv.get(server);
            if (list == null) {
                list = new ArrayList<>();
                bySv.put(server, list);
            }
            list.add(ep);
        }

        for (Map<String, List<Episode>> bySv : episodesBySeasonAndServer.values()) {
            for (List<Episode> list : bySv.values()) {
                // Sorts by the number found in each name, then by the name text. For example,
                // names "10", "2a", "2" become "2", "2a", "10". Names with no digits get
                // Integer.MAX_VALUE and so sort last, in text order.
                list.sort((a, b) -> {
                    int na = parseEpisodeNumber(a != null ? a.getName() : null);
                    int nb = parseEpisodeNumber(b != null ? b.getName() : null);
                    if (na != nb) return Integer.compare(na, nb);
                    String sa = a != null && a.getName() != null ? a.getName() : "";
                    String sb = b != null && b.getName() != null ? b.getName() : "";
                    return sa.compareTo(sb);
                });
            }
        }

        seasonList.addAll(episodesBySeasonAndServer.keySet());
        Collections.sort(seasonList);

        // Defaults to the lowest season and its first server. onViewCreated may then replace these
        // with the host's choice.
        if (!seasonList.isEmpty()) {
            activeSeason = seasonList.get(0);
            Map<String, List<Episode>> bySv = episodesBySeasonAndServer.get(activeSeason);
            if (bySv != null && !bySv.isEmpty()) {
                activeServer = bySv.keySet().iterator().next();
            }
        }
    }

    /**
     * With no seasons nothing is bound, so the adapters keep their empty starting lists and the
     * season button keeps its layout visibility.
     */
    private void bindSeasonAndServers() {
        if (seasonList.isEmpty()) return;

        if (buttonSeason != null) {
            buttonSeason.setVisibility(View.VISIBLE);
            buttonSeason.setText("Phần " + activeSeason);
        }

        if (seasonAdapter != null) {
            seasonAdapter.setActiveSeason(activeSeason);
        }

        Map<String, List<Episode>> bySv = episodesBySeasonAndServer.get(activeSeason);
        List<String> servers = new ArrayList<>();
        if (bySv != null) servers.addAll(bySv.keySet());
        // A season with no servers still shows one default server entry, so the server list is
        // never empty. An empty activeServer takes the first entry.
        if (servers.isEmpty()) servers.add("Mặc định");
        if (activeServer.isEmpty()) activeServer = servers.get(0);

        typeAdapter.updateData(servers, activeServer);
        rebuildChunksAndShowEpisodes();
    }

    /**
     * Splits the active server's episodes into pages, updates the page list and then shows the
     * active page. An empty list still yields one empty page, so page index 0 stays valid.
     */
    private void rebuildChunksAndShowEpisodes() {
        Map<String, List<Episode>> bySv = episodesBySeasonAndServer.get(activeSeason);
        List<Episode> episodes = bySv != null ? bySv.get(activeServer) : null;
        if (episodes == null) episodes = new ArrayList<>();

        List<List<Episode>> chunks = new ArrayList<>();
        for (int i = 0; i < episodes.size(); i += CHUNK_SIZE) {
            int end = Math.min(i + CHUNK_SIZE, episodes.size());
            chunks.add(new ArrayList<>(episodes.subList(i, end)));
        }
        if (chunks.isEmpty()) {
            chunks.add(new ArrayList<>(episodes));
        }

        // Xác định chunk chứa episode hiện tại
        if (desiredEpisodeId != null) {
            int idx = indexOfEpisodeId(episodes, desiredEpisodeId);
            if (idx >= 0) {
                activeChunkIndex = Math.max(0, idx / CHUNK_SIZE);
            }
        }

        // Falls back to page 0 when the kept index points past the last page, for example after
        // switching to a server with fewer episodes.
        if (activeChunkIndex >= chunks.size()) {
            activeChunkIndex = 0;
        }

        chunkAdapter.updateData(chunks, activeChunkIndex);
        showCurrentChunkEpisodes();
    }

    /**
     * Splits the list into pages the same way as rebuildChunksAndShowEpisodes, so page indices
     * match the page list shown.
     */
    private void showCurrentChunkEpisodes() {
        Map<String, List<Episode>> bySv = episodesBySeasonAndServer.get(activeSeason);
        List<Episode> episodes = bySv != null ? bySv.get(activeServer) : null;
        if (episodes == null) {
            episodes = new ArrayList<>();
        }

        List<List<Episode>> chunks = new ArrayList<>();
        for (int i = 0; i < episodes.size(); i += CHUNK_SIZE) {
            int end = Math.min(i + CHUNK_SIZE, episodes.size());
            chunks.add(new ArrayList<>(episodes.subList(i, end)));
        }

        if (chunks.isEmpty()) {
            chunks.add(new ArrayList<>(episodes));
        }

        if (activeChunkIndex >= chunks.size()) {
            activeChunkIndex = 0;
        }

        List<Episode> current = chunks.get(activeChunkIndex);
        episodeAdapter.updateData(current);

        // Tự động focus vào episode hiện tại
        if (dpadEpisodeList != null) {
            // Finds the host episode's row within the shown page. For example, index 23 on page 2
            // gives 23 − 20 = row 3. If the episode is on another page, the value is clamped to
            // the first or last row of this page.
            int targetPosition = 0;
            if (desiredEpisodeId != null) {
                int idx = indexOfEpisodeId(episodes, desiredEpisodeId);
                if (idx >= 0) {
                    int offset = activeChunkIndex * CHUNK_SIZE;
                    targetPosition = Math.max(0, Math.min(current.size() - 1, idx - offset));
                }
            }

            // Scroll đến target rồi focus
            dpadEpisodeList.scrollToPosition(targetPosition);
            final int finalTargetPosition = targetPosition;

            // Posted so the focus request runs after the new rows are laid out. findViewByPosition
            // returns null for a row that is not laid out yet, and then only the list itself gets
            // focus.
            dpadEpisodeList.post(() -> {
                // Đảm bảo RecyclerView có focus trước
                dpadEpisodeList.requestFocus();

                if (dpadEpisodeList.getLayoutManager() != null) {
                    View targetView = dpadEpisodeList.getLayoutManager().findViewByPosition(finalTargetPosition);
                    if (targetView != null) {
                        targetView.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Linear search by id that returns -1 when no episode matches. Episodes with a null id never
     * match.
     */
    private static int indexOfEpisodeId(List<Episode> episodes, int episodeId) {
        for (int i = 0; i < episodes.size(); i++) {
            Episode ep = episodes.get(i);
            if (ep != null && ep.getId() != null && ep.getId() == episodeId) return i;
        }
        return -1;
    }

    /**
     * Does nothing when there are no seasons. Focus is posted so the list is asked for it only
     * after the overlay has become visible.
     */
    private void showSeasonOverlay() {
        if (layoutSeason == null || recyclerSeason == null) return;
        if (seasonList.isEmpty()) return;

        layoutSeason.setVisibility(View.VISIBLE);
        layoutSeason.bringToFront();
        layoutSeason.requestLayout();
        recyclerSeason.post(recyclerSeason::requestFocus);
    }

    /**
     * Hides the overlay and moves focus back to the season button so a remote user does not lose
     * focus.
     */
    private void hideSeasonOverlay() {
        if (layoutSeason == null) return;
        layoutSeason.setVisibility(View.GONE);
        if (buttonSeason != null) buttonSeason.requestFocus();
    }

    /**
     * Shows one page of episodes. It keeps the list it is given, and this dialog passes a new list
     * for each page.
     */
    static class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeVH> {
        private List<Episode> episodes;
        private final EpisodeClickListener onEpisodeClick;
        private final String moviePosterUrl;

        interface EpisodeClickListener {
            void onEpisodeClick(Episode episode);
        }

        EpisodeAdapter(List<Episode> episodes, EpisodeClickListener onEpisodeClick, String moviePosterUrl) {
            this.episodes = episodes != null ? episodes : new ArrayList<>();
            this.onEpisodeClick = onEpisodeClick;
            // An empty poster URL is stored as null, so the fallback below treats empty and
            // missing the same way.
            this.moviePosterUrl = (moviePosterUrl != null && !moviePosterUrl.isEmpty()) ? moviePosterUrl : null;
        }

        void updateData(List<Episode> episodes) {
            this.episodes = episodes != null ? episodes : new ArrayList<>();
            notifyDataSetChanged();
        }

        static class EpisodeVH extends RecyclerView.ViewHolder {
            ImageView imageEpisode;
            TextView textEpisodeName;

            EpisodeVH(@NonNull View itemView) {
                super(itemView);
                imageEpisode = itemView.findViewById(R.id.imageEpisode);
                textEpisodeName = itemView.findViewById(R.id.textEpisodeName);
            }
        }

        @NonNull
        @Override
        public EpisodeVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false);
            return new EpisodeVH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull EpisodeVH holder, int position) {
            Episode ep = episodes.get(position);
            if (ep == null) return;

            if (holder.textEpisodeName != null) {
                String epName = ep.getName();
                if (epName == null || epName.isEmpty()) {
                    // An episode with no name is labelled by its row within the page. The first
                    // unnamed episode on page 2 therefore shows 1, not 21.
                    epName = "Tập " + (position + 1);
                } else {
                    epName = "Tập " + epName;
                }
                holder.textEpisodeName.setText(epName);
            }

            // The listener is set on every bind so a recycled row always reports the episode it
            // now shows.
            holder.itemView.setOnClickListener(v -> {
                if (onEpisodeClick != null) onEpisodeClick.onEpisodeClick(ep);
            });

            if (holder.imageEpisode != null) {
                // Uses the episode's own poster first, then the movie poster, and shows the
                // placeholder drawable only when both are missing.
                String poster = ep.getPoster() != null ? ep.getPoster() : "";
                if ((poster == null || poster.isEmpty()) && moviePosterUrl != null) {
                    poster = moviePosterUrl;
                }

                if (poster != null && !poster.isEmpty()) {
                    Glide.with(holder.itemView.getContext())
                            .load(poster)
                            .into(holder.imageEpisode);
                } else {
                    holder.imageEpisode.setImageResource(R.drawable.ic_placeholder_square);
                }
            }
        }

        @Override
        public int getItemCount() {
            return episodes.size();
        }
    }

    /**
     * Lists server names and highlights the one equal to activeType.
     */
    static class EpisodeTypeAdapter extends RecyclerView.Adapter<EpisodeTypeAdapter.TypeVH> {
        private List<String> types;
        private String activeType;
        private final TypeClickListener onClick;

        interface TypeClickListener {
            void onTypeClick(String type);
        }

        EpisodeTypeAdapter(List<String> types, String activeType, TypeClickListener onClick) {
            this.types = types;
            this.activeType = activeType;
            this.onClick = onClick;
        }

        void updateData(List<String> types, String activeType) {
            this.types = types;
            this.activeType = activeType;
            notifyDataSetChanged();
        }

        static class TypeVH extends RecyclerView.ViewHolder {
            TextView button;

            TypeVH(@NonNull View itemView) {
                super(itemView);
                button = itemView.findViewById(R.id.buttonEpisodeType);
            }
        }

        @NonNull
        @Override
        public TypeVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode_type, parent, false);
            return new TypeVH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TypeVH holder, int position) {
            String type = types.get(position);
            holder.button.setText(type);
            boolean active = type.equals(activeType);
            holder.button.setSelected(active);
            holder.button.setActivated(active);
            holder.button.setAlpha(active ? 1f : 0.65f);
            // Updates its own highlight at once, then tells the dialog, which rebuilds pages and
            // episodes for the new server.
            holder.button.setOnClickListener(v -> {
                activeType = type;
                notifyDataSetChanged();
                onClick.onTypeClick(type);
            });
        }

        @Override
        public int getItemCount() {
            return types.size();
        }
    }

    /**
     * Lists episode pages, labelled by the names of their first and last episodes, and highlights
     * the page at activeIndex.
     */
    static class EpisodeChunkAdapter extends RecyclerView.Adapter<EpisodeChunkAdapter.ChunkVH> {
        private List<List<Episode>> chunks;
        private int activeIndex;
        private final ChunkClickListener onClick;

        interface ChunkClickListener {
            void onChunkClick(int index);
        }

        EpisodeChunkAdapter(List<List<Episode>> chunks, int activeIndex, ChunkClickListener onClick) {
            this.chunks = chunks;
            this.activeIndex = activeIndex;
            this.onClick = onClick;
        }

        void updateData(List<List<Episode>> chunks, int activeIndex) {
            this.chunks = chunks;
            this.activeIndex = activeIndex;
            notifyDataSetChanged();
        }

        static class ChunkVH extends RecyclerView.ViewHolder {
            TextView button;

            ChunkVH(@NonNull View itemView) {
                super(itemView);
                button = itemView.findViewById(R.id.textChunk);
            }
        }

        @NonNull
        @Override
        public ChunkVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode_chunk, parent, false);
            return new ChunkVH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ChunkVH holder, int position) {
            List<Episode> chunk = chunks.get(position);

            // An empty page, as made for a server with no episodes, gets no label text set.
            if (!chunk.isEmpty()) {
                String firstName = chunk.get(0).getName();
                String lastName = chunk.get(chunk.size() - 1).getName();
                String chunkLabel = firstName + " - " + lastName;
                holder.button.setText(chunkLabel);
            }

            holder.button.setSelected(position == activeIndex);
            holder.button.setActivated(position == activeIndex);
            holder.button.setAlpha(position == activeIndex ? 1.0f : 0.65f);
            // The position is captured at bind time. That holds because notifyDataSetChanged
            // rebinds every row whenever the list changes.
            holder.button.setOnClickListener(v -> {
                activeIndex = position;
                notifyDataSetChanged();
                onClick.onChunkClick(position);
            });
        }

        @Override
        public int getItemCount() {
            return chunks.size();
        }
    }

    /**
     * Returns the first run of digits in the name as a number, or Integer.MAX_VALUE if there is
     * none. For example, "Tập 12 HD" gives 12 and "S2E5" gives 2. A run too long for an int makes
     * parseInt throw, which also gives MAX_VALUE.
     */
    private static int parseEpisodeNumber(String episodeName) {
        if (episodeName == null) return Integer.MAX_VALUE;
        String s = episodeName.trim();
        if (s.isEmpty()) return Integer.MAX_VALUE;
        StringBuilder digits = new StringBuilder();
        boolean startedDigits = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
                startedDigits = true;
            } else if (startedDigits) {
                break;
            }
        }
        if (digits.length() == 0) return Integer.MAX_VALUE;
        try {
            return Integer.parseInt(digits.toString());
        } catch (Exception ignored) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Lists season numbers with the active one marked. It reads the dialog's seasonList directly,
     * not a separate copy.
     */
    static class SeasonDialogAdapter extends RecyclerView.Adapter<SeasonDialogAdapter.SeasonVH> {

        interface SeasonClickListener {
            void onSeasonClick(int seasonNumber);
        }

        private final List<Integer> seasons;
        private int activeSeason;
        private final SeasonClickListener onClick;

        SeasonDialogAdapter(List<Integer> seasons, int activeSeason, SeasonClickListener onClick) {
            this.seasons = seasons != null ? seasons : new ArrayList<>();
            this.activeSeason = activeSeason;
            this.onClick = onClick;
        }

        /**
         * Called from bindSeasonAndServers so the mark follows the dialog's season state, not just
         * clicks in this list.
         */
        void setActiveSeason(int activeSeason) {
            this.activeSeason = activeSeason;
            notifyDataSetChanged();
        }

        static class SeasonVH extends RecyclerView.ViewHolder {
            final RoSelectionSettings selectionView;

            SeasonVH(@NonNull View itemView) {
                super(itemView);
                selectionView = itemView.findViewById(R.id.selectionView);
            }
        }

        @NonNull
        @Override
        public SeasonVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_selectable, parent, false);
            return new SeasonVH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SeasonVH holder, int position) {
            final int seasonNumber = seasons.get(position);
            holder.selectionView.setText("Phần " + seasonNumber);
            holder.selectionView.setState(seasonNumber == activeSeason);
            // Marks the clicked season locally before the dialog resets the server and page and
            // closes the overlay.
            holder.selectionView.setOnClickListener(v -> {
                activeSeason = seasonNumber;
                notifyDataSetChanged();
                onClick.onSeasonClick(seasonNumber);
            });
        }

        @Override
        public int getItemCount() {
            return seasons.size();
        }
    }
}
