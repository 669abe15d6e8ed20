/*
 * Full-screen dimmed menu with four buttons, each opening the topic destination filtered by one
 * subtitle category. The fragment acts as the click listener for all four buttons. onClick maps
 * the clicked button to a title, a slug, the type "language" and a SubtitleType value. It then
 * navigates the activity's main_content host and dismisses the dialog.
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

import com.tv.rophimm.R;

public class MenuMoreFragment extends DialogFragment implements View.OnClickListener {
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_menu_more, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View buttonPD = view.findViewById(R.id.buttonPDFilm);
		View buttonLT = view.findViewById(R.id.buttonLTFilm);
		View buttonTMB = view.findViewById(R.id.buttonTMBFilm);
		View buttonTMN = view.findViewById(R.id.buttonTMNFilm);
		// All four buttons share this fragment's onClick, which tells them apart by view id.
		buttonPD.setOnClickListener(this);
		buttonLT.setOnClickListener(this);
		buttonTMB.setOnClickListener(this);
		buttonTMN.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			Window window = dialog.getWindow();
			// Set in onStart, once the dialog window exists: full-screen size over a black
			// backdrop at about half opacity.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80000000")));
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		Bundle args = new Bundle();
		// Every branch fills the same four keys; only the title, the slug and the SubtitleType
		// differ. For example, buttonLTFilm gives slug "lt" with SubtitleType.LT.
		if (id == R.id.buttonPDFilm) {
			args.putString("title", getString(R.string.label_pd_film));
			args.putString("slug", "pd");
			args.putString("type", "language");
			args.putSerializable("subtitleType", com.tv.rophimm.common.SubtitleType.PD);
		} else if (id == R.id.buttonLTFilm) {
			args.putString("title", getString(R.string.label_lt_film));
			args.putString("slug", "lt");
			args.putString("type", "language");
			args.putSerializable("subtitleType", com.tv.rophimm.common.SubtitleType.LT);
		} else if (id == R.id.buttonTMBFilm) {
			args.putString("title", getString(R.string.label_tmb_film));
			args.putString("slug", "tmb");
			args.putString("type", "language");
			args.putSerializable("subtitleType", com.tv.rophimm.common.SubtitleType.TMB);
		} else if (id == R.id.buttonTMNFilm) {
			args.putString("title", getString(R.string.label_tmn_film));
			args.putString("slug", "tmn");
			args.putString("type", "language");
			args.putSerializable("subtitleType", com.tv.rophimm.common.SubtitleType.TMN);
		} else {
			// An unrecognised id returns before navigating and leaves the dialog open.
			return;
		}
		// Navigation errors are swallowed silently. The dismiss call below runs whether or not
		// navigation succeeded.
		try {
			Navigation.findNavController(requireActivity(), R.id.main_content)
					.navigate(R.id.goToTopic, args);
		} catch (Exception ignored) {
		}
		dismiss();
	}
}
