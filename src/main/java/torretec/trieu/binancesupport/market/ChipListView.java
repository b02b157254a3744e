/*
 * RecyclerView of chips that sets its own height from how many rows the ChipAdapter needs, showing
 * at most three rows.
 */
package torretec.trieu.binancesupport.market;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.ticker.ui.ChipAdapter;

import torretec.trieu.binancesupport.R;

public class ChipListView extends RecyclerView {

    private static final int MAX_ROWS = 3;

    public ChipListView(@NonNull Context context) {
        super(context);
    }

    public ChipListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ChipListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Needs a layout manager and a ChipAdapter already set; the cast fails for any other adapter.
     */
    public void updateHeight() {
        // Rows are counted for the width inside the layout manager's padding.
        int width = getLayoutManager().getWidth() - getLayoutManager().getPaddingLeft() - getLayoutManager().getPaddingRight();
        ChipAdapter adapter = (ChipAdapter) getAdapter();
        int rows = adapter.countRows(width);
        int height = 0;
        if (rows > 0) {
            int margin = getResources().getDimensionPixelSize(R.dimen.chip_button_margin);
            // With margin 4 and chip height 32 a row is 40 px, so 5 rows give min(3, 5) × 40 =
            // 120; zero rows give 0.
            int rowHeight = margin * 2 + getResources().getDimensionPixelSize(R.dimen.chip_button_layout_height);
            height = Math.min(MAX_ROWS, rows) * rowHeight;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        // A non-positive height such as a match or wrap setting becomes a fixed chip height first.
        if (params.height <= 0) {
            params.height = (int)getResources().getDimension(R.dimen.chip_button_layout_height);
        }
        // Layout is requested only when the height changes, so repeated calls do not relayout.
        if (params.height != height) {
            params.height = height;
            requestLayout();
        }
    }

}
