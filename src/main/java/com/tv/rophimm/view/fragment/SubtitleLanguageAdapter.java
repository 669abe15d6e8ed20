/*
 * Lists subtitle languages in a RecyclerView and highlights the one whose code matches the
 * selected code. setLanguages copies in a new list and setSelectedLangCode stores the code, and
 * both redraw every row. A row click only reports the language to the listener. The highlight
 * moves only when the caller then passes the new code to setSelectedLangCode.
 */
package com.tv.rophimm.view.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tv.rophimm.R;
import com.tv.rophimm.data.SubtitleLanguage;
import com.tv.rophimm.view.RoSelectionSettings;

import java.util.ArrayList;
import java.util.List;

public class SubtitleLanguageAdapter extends RecyclerView.Adapter<SubtitleLanguageAdapter.ViewHolder> {

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(SubtitleLanguage language);
    }

    private final List<SubtitleLanguage> languages = new ArrayList<>();
    /**
     * Null until set, and then no row is highlighted.
     */
    private String selectedLangCode;

    private final OnLanguageSelectedListener listener;

    public SubtitleLanguageAdapter(OnLanguageSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Items are copied into the adapter's own list, so later changes to newLangs do not appear
     * until this is called again; a null list throws.
     */
    public void setLanguages(List<SubtitleLanguage> newLangs) {
        languages.clear();
        languages.addAll(newLangs);
        notifyDataSetChanged();
    }

    public void setSelectedLangCode(String langCode) {
        this.selectedLangCode = langCode;
        notifyDataSetChanged(); // Buộc vẽ lại danh sách để hiển thị button được chọn
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_subtitle_language_hoz, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SubtitleLanguage item = languages.get(position);
        holder.roSubtitle.setText(item.getLang());
        // A row is highlighted only when its code exactly equals the stored code.
        holder.roSubtitle.setState(item.getLangCode().equals(selectedLangCode));
        // The handler captures this row's item, so it reports the language bound at this position.
        holder.roSubtitle.setOnClickListener(v -> {
            if (listener != null) listener.onLanguageSelected(item);
        });
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        RoSelectionSettings roSubtitle;
        public ViewHolder(View itemView) {
            super(itemView);
            roSubtitle = itemView.findViewById(R.id.roSubtitle);
        }
    }
}
