/*
 * Shows a list of CoinTicker rows and narrows it by a symbol filter. allTickers holds every ticker
 * given to setTickers, and visibleTickers holds what the RecyclerView shows. Both lists share the
 * same CoinTicker objects, so live TickerEvents passed to updateTicker change a shared object in
 * place. After each filter pass, the matched symbols go to the FilterListener as one
 * comma-separated string. A row click reports the ticker under the tapped position.
 */
package app.ticker.ui;

import androidx.annotation.NonNull;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import torretec.trieu.api.domain.event.TickerEvent;
import torretec.trieu.binancesupport.R;

public class MarketAdapter extends RecyclerView.Adapter<MarketAdapter.MarketViewHolder> implements Filterable {

    public List<CoinTicker> allTickers;
    public List<CoinTicker> visibleTickers;
    public Context context;
    /**
     * Symbols from the latest filter pass, each followed by a comma, such as "BTCUSDT,ETHUSDT,".
     * They are written in performFiltering and read in publishResults.
     */
    public StringBuilder matchedSymbols = new StringBuilder();
    public Callbacks.FilterListener listener;

    public MarketAdapter(Context context, Callbacks.FilterListener listener) {
        this.context = context;
        this.allTickers = new ArrayList<>();
        this.visibleTickers = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Resets any filter: both lists take the same objects, so every ticker is visible until the
     * next filter runs.
     */
    public void setTickers(List<CoinTicker> tickers) {
        notifyItemRangeRemoved(0, visibleTickers.size());
        allTickers.clear();
        allTickers.addAll(tickers);
        visibleTickers.clear();
        visibleTickers.addAll(tickers);
        notifyItemRangeInserted(0, visibleTickers.size());
    }

    @Override
    public void onBindViewHolder(@NonNull MarketViewHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public MarketViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_market, parent, false);
        return new MarketViewHolder(view);
    }

    /**
     * The probe ticker carries only the symbol, so indexOf finds the row through
     * CoinTicker.equals, ignoring case. A ticker hidden by the current filter is skipped and keeps
     * its old values.
     */
    public void updateTicker(String symbol, TickerEvent info) {
        CoinTicker ticker = new CoinTicker(symbol);
        int idx = this.visibleTickers.indexOf(ticker);
        if (idx < 0) return;
        this.visibleTickers.get(idx).update(info);
        notifyItemChanged(idx);
    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence charSequence) {
                // The filter text and symbols are both lowercased, so matching ignores case. An
                // empty filter leaves no ticker visible. This runs on a worker thread, so the
                // matches go to a new list that publishResults shows.
                String textFilter = charSequence.toString().toLowerCase();
                List<CoinTicker> matches = new ArrayList<>();
                StringBuilder symbols = new StringBuilder();

                if (!textFilter.isEmpty()) {
                    if (textFilter.contains("ends_with")) {
                        // Text after the 9-character "ends_with" marker is the suffix to match.
                        String text = textFilter.substring(9);
                        // With the filter "ends_withusdt", the suffix is "usdt", so BTCUSDT and
                        // ETHUSDT match.
                        for (CoinTicker ticker : allTickers) {
                            if (ticker.getSymbol().toLowerCase().endsWith(text)) {
                                matches.add(ticker);
                                symbols.append(ticker.getSymbol()).append(",");
                            }
                        }
                    } else {
                        // Any other text is a prefix: "bt" matches BTCUSDT but not WBTCUSDT.
                        for (CoinTicker ticker : allTickers) {
                            if (ticker.getSymbol().toLowerCase().startsWith(textFilter)) {
                                matches.add(ticker);
                                symbols.append(ticker.getSymbol()).append(",");
                            }
                        }
                    }
                }
                FilterResults result = new FilterResults();
                result.values = matches;
                matchedSymbols = symbols;
                return result;
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // A full refresh, because the visible list is replaced wholesale.
                visibleTickers = (List<CoinTicker>) filterResults.values;
                notifyDataSetChanged();
                // Passes the symbols collected by the same pass, which is an empty string for an
                // empty filter.
                listener.onFilterChanged(matchedSymbols.toString());
            }
        };
    }

    @Override
    public int getItemCount() {
        return visibleTickers.size();
    }

    public class MarketViewHolder extends RecyclerView.ViewHolder {

        public View itemRoot;
        public TextView nameText;
        public TextView priceText;
        public TextView openText;
        public TextView highText;
        public TextView lowText;
        public TextView volumeText;
        public TextView percentText;

        public MarketViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemRoot = itemView;
            this.nameText = itemRoot.findViewById(R.id.tvNameCoin);
            this.priceText = itemRoot.findViewById(R.id.tvPrice);
            this.highText = itemRoot.findViewById(R.id.tvPriceHigh);
            this.lowText = itemRoot.findViewById(R.id.tvPriceLow);
            this.openText = itemRoot.findViewById(R.id.tvPriceOpen);
            this.volumeText = itemRoot.findViewById(R.id.tvVolume24h);
            this.percentText = itemRoot.findViewById(R.id.tvPercent24h);

            // The tag holds the position from the last bind, and the size check skips a tag left
            // over after a filter shrank the list.
            itemRoot.setOnClickListener((v) -> {
                int index = (int) v.getTag();
                if (index >= visibleTickers.size()) return;
                listener.onItemClicked(visibleTickers.get(index));
            });
        }

        public void bind(int index) {
            CoinTicker ticker = visibleTickers.get(index);
            nameText.setText(ticker.getSymbol());
            priceText.setText(formatPrice(ticker.getCurrentClose()));
            highText.setText(formatPrice(ticker.getHighPrice()));
            lowText.setText(formatPrice(ticker.getLowPrice()));
            openText.setText(formatPrice(ticker.getOpenPrice()));
            volumeText.setText(formatVolume(ticker.getVolume()));
            String percent = formatPrice(ticker.getPriceChangePercent());
            // The percent sign is added only when the value parsed, so unparsable text shows
            // nothing.
            if (percent.length() > 0) percent += "%";
            percentText.setText(percent);
            // An unparsable percent stays 0, so that row falls into the green branch, like a zero
            // or positive change.
            double changePercent = 0;
            try {
                changePercent = Double.parseDouble(ticker.getPriceChangePercent());
            } catch (Exception ex) {

            }
            if (changePercent < 0d) {
                priceText.setTextColor(Color.RED);
                percentText.setTextColor(Color.RED);
            } else {
                priceText.setTextColor(Color.GREEN);
                percentText.setTextColor(Color.GREEN);
            }
            itemRoot.setTag(index);

            // Even and odd rows get alternating light tints.
            if (index % 2 == 0) {
                itemRoot.setBackgroundColor(Color.argb(255, 255, 240, 240));
            } else {
                itemRoot.setBackgroundColor(Color.argb(255, 240, 240, 255));
            }
        }

        /**
         * Returns the double's own string form, which drops trailing zeros: "43250.10000000" shows
         * as "43250.1". Values below 0.001 switch to scientific form, so "0.00012000" shows as
         * "1.2E-4". Null or unparsable input gives "".
         */
        public String formatPrice(String str) {
            try {
                double price = Double.parseDouble(str);
                return price + "";
            } catch (Exception ex) {

            }
            return "";
        }

        /**
         * Scales the value with truncating integer division and keeps three decimals. For example,
         * 2345678901 gives 2.345 B, 1234567.8 gives 1.234 M and 12345.6 gives 12.345 K. The
         * thresholds are strict, so exactly 1000000 lands in the K branch as "1000.0 K". Values up
         * to 1000 print as a plain double, such as "512.0".
         */
        public String formatVolume(String str) {
            double vol = 0d;
            try {
                vol = Double.parseDouble(str);
            } catch (Exception ex) {
                return "";
            }
            if (vol > 1000000000) {
                return ((long) vol / 1000000) / 1000.0 + " B";
            }
            if (vol > 1000000) {
                return ((int) vol / 1000) / 1000.0 + " M";
            }
            if (vol > 1000) {
                return (int) vol / 1000.0 + " K";
            }
            return vol + "";
        }
    }
}
