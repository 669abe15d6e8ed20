/*
 * Shows the audio track labels that the hosting activity supplies, highlights the current track,
 * and reports the chosen index back before closing. The activity must implement AudioTrackHost.
 * onViewCreated reads the options and the current index from it, then builds the adapter with a
 * callback that forwards a tap to the host and dismisses. It then attaches that adapter to the
 * D-pad list and focuses the list. The dialog closes at once if there is no host or no options.
 */
package com.tv.rophimm.view.dialog;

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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.tv.rophimm.R;
import com.tv.rophimm.view.RoButtonCheckable;

import java.util.List;

public class AudioTrackDialogFragment extends DialogFragment {

	public interface AudioTrackHost {

		List<String> getAudioTrackOptions();

		int getCurrentAudioTrackIndex();

		void onAudioTrackSelected(int index);

	}

	private AudioTrackHost mHost;
	private AudioTypeAdapter mAdapter;

	private DpadRecyclerView dpadAudioType;

	/**
	 * Each call shows a new instance with no arguments, so all data comes from the activity once
	 * the view exists.
	 */
	public static void show(FragmentManager fm) {
		new AudioTrackDialogFragment().show(fm, "audio_track_settings");
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The window is styled here, before the dialog's content is set, because requestFeature is
		// only accepted before that point. The transparent background lets the layout draw its own
		// frame.
		if (getDialog() != null && getDialog().getWindow() != null) {
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		return inflater.inflate(R.layout.fragment_player_audio_settings, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The host is looked up each time the view is created, so it always follows the activity
		// the fragment is currently attached to.
		if (getActivity() instanceof AudioTrackHost) {
			mHost = (AudioTrackHost) getActivity();
		} else {
			mHost = null;
		}
		if (mHost == null) {
			dismiss();
			return;
		}

		dpadAudioType = view.findViewById(R.id.dpadAudioType);
		View label = view.findViewById(R.id.labelAudioTrack);
		if (label != null) {
			// Raises the label above its siblings in drawing order so the list cannot paint over
			// it.
			label.bringToFront();
		}

		List<String> options = mHost.getAudioTrackOptions();
		if (options == null || options.isEmpty()) {
			dismiss();
			return;
		}

		mAdapter = new AudioTypeAdapter(options, index -> {
			mHost.onAudioTrackSelected(index);
			dismiss();
		});

		int idx = mHost.getCurrentAudioTrackIndex();
		// An out-of-range index, such as -1 for no active track, falls back to the first entry.
		if (idx < 0 || idx >= options.size()) {
			idx = 0;
		}
		mAdapter.setSelectedIndex(idx);

		if (dpadAudioType != null) {
			dpadAudioType.setAdapter(mAdapter);
			// Focus is requested in a posted task so it runs after this callback, once the adapter
			// has been attached.
			dpadAudioType.post(dpadAudioType::requestFocus);
		}
	}

	/**
	 * Keeps its own copy of the labels plus one selected position. Tapping a row first moves the
	 * highlight and then passes that row's position to onSelect.
	 */
	static class AudioTypeAdapter extends RecyclerView.Adapter<AudioTypeAdapter.VH> {
		private final java.util.List<String> labels = new java.util.ArrayList<>();
		private int selectedIndex = 0;
		private final OnSelect onSelect;

		AudioTypeAdapter(java.util.List<String> options, OnSelect onSelect) {
			if (options != null) labels.addAll(options);
			this.onSelect = onSelect;
		}

		void setSelectedIndex(int index) {
			// Clamps into 0..size-1, or to 0 when the list is empty. For example, with 3 labels an
			// index of 5 becomes 2. When the index is unchanged nothing is redrawn; otherwise only
			// the old row and the new row rebind.
			int newIdx = Math.max(0, Math.min(index, Math.max(0, labels.size() - 1)));
			if (newIdx == selectedIndex) return;
			int old = selectedIndex;
			selectedIndex = newIdx;
			notifyItemChanged(old);
			notifyItemChanged(selectedIndex);
		}

		@Override
		public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_type, parent, false);
			return new VH(v);
		}

		@Override
		public void onBindViewHolder(@NonNull VH holder, int position) {
			String label = labels.get(position);
			// The selected row gets both the selected and activated states and full opacity, while
			// the other rows are dimmed to 70%.
			boolean selected = (position == selectedIndex);
			holder.button.setText(label);
			holder.button.setSelected(selected);
			holder.button.setActivated(selected);
			holder.button.setAlpha(selected ? 1.0f : 0.7f);
			holder.button.setOnClickListener(v -> {
				setSelectedIndex(position);
				if (onSelect != null) onSelect.onSelect(position);
			});
		}

		@Override
		public int getItemCount() {
			return labels.size();
		}

		static class VH extends RecyclerView.ViewHolder {
			final RoButtonCheckable button;

			VH(View itemView) {
				super(itemView);
				button = itemView.findViewById(R.id.buttonAudioType);
			}
		}

		interface OnSelect {
			void onSelect(int position);
		}
	}
}
