/*
 * Backs a RecyclerView row of numbered chips, one per symbol string, and keeps its own list of
 * them. Each holder stores its bound position as a tag on the chip and on its remove button. The
 * click handlers read that tag to find the symbol, then call the ChipListener. Removing a chip
 * also deletes its symbol from the follow list stored through PrefsManager. measureChipWidth and
 * countRows let a host estimate how many rows the chips need for a width without laying out real
 * views.
 */
package app.ticker.ui;

import androidx.annotation.NonNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.binance.PrefsManager;

import java.util.ArrayList;
import java.util.List;

import torretec.trieu.binancesupport.R;

public class ChipAdapter extends RecyclerView.Adapter<ChipAdapter.ChipViewHolder> {
    /**
     * A single off-screen chip view, inflated once without a parent and reused by every
     * measureChipWidth call.
     */
    private View cachedView;
    public List<String> items;
    public Context context;
    public Callbacks.ChipListener listener;

    /**
     * Copies the given list, so later changes to the caller's list don't reach the adapter.
     */
    public ChipAdapter(Context context, List<String> items, Callbacks.ChipListener listener) {
        this.context = context;
        this.items = new ArrayList<>();
        this.items.addAll(items);
        this.listener = listener;
    }

    public ChipAdapter(Context context, Callbacks.ChipListener listener) {
        this.context = context;
        this.items = new ArrayList<>();
        this.listener = listener;
    }

    public void addItem(String item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Removal is announced while the old size is still known, and insertion after the new items
     * are in. This order keeps both reported ranges correct.
     */
    public void setItems(List<String> newItems) {
        notifyItemRangeRemoved(0, this.items.size());
        this.items.clear();
        this.items.addAll(newItems);
        notifyItemRangeInserted(0, this.items.size());
    }

    public boolean contains(String item) {
        return items.contains(item);
    }

    /**
     * Width in pixels that one chip would take, plus 3 for spacing. Passing 0 to measure means an
     * unspecified spec, so the text is neither wrapped nor clipped.
     */
    public int measureChipWidth(int index) {
        if (cachedView == null) {
            cachedView = LayoutInflater.from(context).inflate(R.layout.chip_button, null);
            cachedView.measure(0, 0);
        }
        TextView chipName = cachedView.findViewById(R.id.chip_name);
        // Measured with a fixed two-digit number instead of the item's own position.
        chipName.setText(String.format("%d. %s", 10, items.get(index)));
        cachedView.measure(0, 0);
        return cachedView.getMeasuredWidth() + 3;
    }

    /**
     * Counts rows greedily: a new row starts when the running width would pass maxWidth, and wider
     * chips are clamped to maxWidth. For example, with maxWidth 100 and widths 40, 50, 30, the
     * sums are 40, then 90, then 120. That last sum makes a second row starting at 30, so the
     * result is 2. Zero width or no chips gives 0.
     */
    public int countRows(int maxWidth) {
        int count = this.items.size();
        if (maxWidth == 0 || count == 0) return 0;
        int rows = 1;
        int curWidth = 0;
        for (int i = 0; i < count; i++) {
            int itemWidth = measureChipWidth(i);
            if (itemWidth > maxWidth) itemWidth = maxWidth;
            curWidth += itemWidth;
            if (curWidth > maxWidth) {
                rows++;
                curWidth = itemWidth;
            }
        }
        return rows;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ChipViewHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public ChipViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.chip_button, parent, false);
        return new ChipViewHolder(view);
    }


    /**
     * Only the first matching chip is removed. The stored follow list keeps each symbol followed
     * by a comma, and the whole "item," entry is deleted from it.
     */
    public void removeItem(String item) {
        int idx = items.indexOf(item);
        if (idx < 0) return;
        items.remove(idx);
        notifyItemRemoved(idx);
        // The chips after it move up: bound again, their numbers and tags follow.
        notifyItemRangeChanged(idx, items.size() - idx);

        String saveValue = PrefsManager.getInstance(context).get(PrefsManager.KEY_COIN_FOLLOW, String.class);
        // The leading comma lets the first entry match too. For example, stored "BTC,ETH," with
        // item "BTC" becomes ",BTC,ETH,", then ",ETH,", then "ETH,".
        saveValue = ("," + saveValue).replace("," + item + ",", ",").substring(1);
        PrefsManager.getInstance(context).put(PrefsManager.KEY_COIN_FOLLOW, saveValue);
    }

    public class ChipViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private TextView chipName;
        private View removeButton;

        public ChipViewHolder(@NonNull View itemView) {
            super(itemView);
            this.root = itemView;
            chipName = itemView.findViewById(R.id.chip_name);
            removeButton = itemView.findViewById(R.id.chip_remove);
            // The tag holds the position from the last bind, and the size check skips a tag left
            // over after the list shrank.
            removeButton.setOnClickListener((v) -> {
                int idx = (int) v.getTag();
                if (idx >= items.size()) return;
                removeItem(items.get(idx));
                listener.onChipsChanged();
            });
            root.setOnClickListener((v) -> {
                int idx = (int) v.getTag();
                if (idx >= items.size()) return;
                listener.onChipClicked(items.get(idx));
            });
        }

        /**
         * Shows a 1-based number before the symbol and stores the 0-based position on both
         * clickable views.
         */
        public void bind(int index) {
            chipName.setText(String.format("%d. %s", (index + 1), items.get(index)));
            root.setTag(index);
            removeButton.setTag(index);
        }
    }
}
