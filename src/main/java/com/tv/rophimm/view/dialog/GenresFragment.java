/*
 * Shows a full-screen dimmed dialog listing genres fetched from MovieApiService. Choosing a genre
 * navigates the activity's main_content host to the topic destination, passing the genre and its
 * name as the title, and then closes the dialog. The list starts empty and fills only when the
 * request succeeds; an error leaves it empty.
 */
package com.tv.rophimm.view.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.tv.rophimm.R;
import com.tv.rophimm.api.MovieApiService;
import com.tv.rophimm.model.Genre;

import java.util.ArrayList;
import java.util.List;

public class GenresFragment extends DialogFragment {

	private DpadRecyclerView recyclerView;
	private GenreAdapter adapter;
	/**
	 * Each fragment instance creates its own service, and loadGenres runs again on every view
	 * creation.
	 */
	private final MovieApiService apiService = new MovieApiService();

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_genre, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		recyclerView = view.findViewById(R.id.recyclerGenres);
		adapter = new GenreAdapter(this::onGenreClick);
		recyclerView.setAdapter(adapter);
		// Tells the list that content changes never alter its own size, so it can skip a full
		// re-measure on updates.
		recyclerView.setHasFixedSize(true);
		
		loadGenres();
	}

	private void onGenreClick(Genre genre) {
		Bundle args = new Bundle();
		args.putString("title", genre.getName());
		args.putParcelable("genre", genre);
		// A navigation failure is printed and then ignored, and the dialog is dismissed either
		// way.
		try {
			Navigation.findNavController(requireActivity(), R.id.main_content)
					.navigate(R.id.goToTopic, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismiss();
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			Window window = dialog.getWindow();
			// Done in onStart because the dialog window exists by then. This stretches the window
			// to full screen over a black backdrop at about half opacity.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80000000")));
		}
	}

	interface OnGenreClickListener {
		void onGenreClick(Genre genre);
	}

	private void loadGenres() {
		apiService.getGenres(new MovieApiService.ApiCallback<List<Genre>>() {
			@Override
			public void onSuccess(List<Genre> response) {
				// A null or empty response keeps the current list. The isAdded check stops
				// requireActivity from throwing if the fragment has left its activity before the
				// reply arrives. The adapter update is posted to the main thread, where view
				// changes must run.
				if (response != null && !response.isEmpty() && isAdded()) {
					requireActivity().runOnUiThread(() -> {
						adapter.setData(response);
					});
				}
			}

			@Override
			public void onError(String error) {
				// Silently fail
			}
		});
	}

	static class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.VH> {
		private final List<Genre> items = new ArrayList<>();
		private final OnGenreClickListener listener;

		GenreAdapter(OnGenreClickListener listener) {
			this.listener = listener;
		}

		/**
		 * Replaces the whole list and redraws every row. The caller must pass a non-null list.
		 */
		void setData(List<Genre> list) {
			items.clear();
			items.addAll(list);
			notifyDataSetChanged();
		}

		@NonNull
		@Override
		public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_genre_filter, parent, false);
			return new VH(v);
		}

		@Override
		public void onBindViewHolder(@NonNull VH h, int position) {
			Genre genre = items.get(position);
			h.button.setText(genre.getName());
			// Each row's listener captures the Genre bound at that position, so a click always
			// reports the item that row is showing.
			h.button.setOnClickListener(v -> {
				if (listener != null) {
					listener.onGenreClick(genre);
				}
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		static class VH extends RecyclerView.ViewHolder {
			final com.tv.rophimm.view.RoButton button;

			VH(@NonNull View itemView) {
				super(itemView);
				button = itemView.findViewById(R.id.buttonGenre);
			}
		}
	}
}
