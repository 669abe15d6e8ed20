/*
 * Shows topic cards, each with a name and a two-stop gradient built from the topic's color string,
 * and reports clicks to a listener. The adapter owns a copy of the topic list, which updateTopics
 * clears and refills. A focus change shows or hides a stroke view. If the color is missing or
 * cannot be parsed, the card keeps a placeholder background.
 */
package com.tv.rophimm.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tv.rophimm.R;
import com.tv.rophimm.model.Topic;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter cho danh sách chủ đề (Nested Recycler)
 */
public class TopicItemAdapter extends RecyclerView.Adapter<TopicItemAdapter.TopicViewHolder> {

    private List<Topic> topics;
    private OnTopicClickListener listener;

    public interface OnTopicClickListener {
        void onTopicClick(Topic topic);
    }

    public TopicItemAdapter(List<Topic> topics, OnTopicClickListener listener) {
        // Copies the input, so the clear in updateTopics touches only the adapter's own list.
        this.topics = topics != null ? new ArrayList<>(topics) : new ArrayList<>();
        this.listener = listener;
    }

    public void updateTopics(List<Topic> newTopics) {
        this.topics.clear();
        if (newTopics != null) {
            this.topics.addAll(newTopics);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_topic, parent, false);
        return new TopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TopicViewHolder holder, int position) {
        Topic topic = topics.get(position);
        if (topic == null) return;

        // Bind topic name
        if (holder.textTopicName != null) {
            holder.textTopicName.setText(topic.getName());
        }

        // Apply gradient background từ topic.color, over the layout's placeholder
        if (holder.viewGradient != null) {
            // Reset to the placeholder on every bind, so a recycled card never keeps the previous
            // topic's gradient when this topic has no usable color.
            holder.viewGradient.setBackgroundResource(R.drawable.ic_placeholder_landscape);
        }
        if (holder.viewGradient != null && topic.getColor() != null && !topic.getColor().isEmpty()) {
            try {
                // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
                // IllegalArgumentException for anything else, which is caught below.
                int color = Color.parseColor(topic.getColor());

                // Tạo gradient từ color gốc tới color với alpha 40%
                int[] gradientColors = new int[2];
                gradientColors[0] = color;
                // The second stop keeps the same red, green and blue and scales only alpha, so an
                // opaque color fades to 40% opacity toward the bottom-right.
                gradientColors[1] = adjustAlpha(color, 0.4f);

                GradientDrawable gradientDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        gradientColors
                );
                // The corner radius is the dp_12 dimension resolved to whole pixels for the
                // current device.
                gradientDrawable.setCornerRadius(holder.viewGradient.getResources()
                        .getDimensionPixelSize(R.dimen.dp_12));

                holder.viewGradient.setBackground(gradientDrawable);
            } catch (IllegalArgumentException e) {
                // Invalid color, keep the placeholder background
            }
        }

        // Click listener
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The listener receives the topic captured at bind time.
                listener.onTopicClick(topic);
            }
        });

        // Focus listener
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (holder.viewSelectedStroke != null) {
                // INVISIBLE rather than GONE keeps the stroke's space in the layout when focus
                // leaves.
                holder.viewSelectedStroke.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public int getItemCount() {
        return topics != null ? topics.size() : 0;
    }

    /**
     * Điều chỉnh alpha của màu
     */
    private int adjustAlpha(int color, float factor) {
        // Worked example: 0xFF336699 has alpha 255, and 255 * 0.4 rounds to 102, so the result is
        // 0x66336699 with the same red, green and blue.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    static class TopicViewHolder extends RecyclerView.ViewHolder {
        TextView textTopicName;
        View viewGradient;
        View viewSelectedStroke;

        public TopicViewHolder(@NonNull View itemView) {
            super(itemView);
            textTopicName = itemView.findViewById(R.id.textTopicName);
            viewGradient = itemView.findViewById(R.id.viewGradient);
            viewSelectedStroke = itemView.findViewById(R.id.viewSelectedStroke);
        }
    }
}
