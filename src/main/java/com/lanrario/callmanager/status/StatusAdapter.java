/*
 * Renders a mixed list of status entries, where each StatusItem's type code picks both the layout
 * and how the row is filled. Types 1 to 3 show an icon, summary, subtitle and title, and type 4
 * shows label and value lines. getItemViewType returns the item's type, inflateHolder chooses the
 * layout, and the holder looks up the views for that type. bindItemView fills those views and
 * attaches click and long-click handlers that forward to the StatusItemListener. refreshItems lets
 * the owner rebind a range after changing items in place.
 */
package com.lanrario.callmanager.status;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrario.callmanager.R;

import java.util.List;

public class StatusAdapter extends RecyclerView.Adapter {
    private final List<StatusItem> items;
    private final StatusItemListener listener;
    private final RecyclerView recyclerView;

    private final Context context;

    public StatusAdapter(Context context, List<StatusItem> items, StatusItemListener listener, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StatusViewHolder viewHolder = (StatusViewHolder) holder;
        bindItemView(viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public StatusViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // Types 1, 2 and 3 share one layout; only the icon chosen in bindItemView tells them
        // apart.
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView;
        switch (viewType) {
            case 1: // connection status
                itemView = vi.inflate(R.layout.fwdstatusadapter_v3, parent, false);
                break;
            case 2: // forwarding status
                itemView = vi.inflate(R.layout.fwdstatusadapter_v3, parent, false);
                break;
            case 3: // wallet status
                itemView = vi.inflate(R.layout.fwdstatusadapter_v3, parent, false);
                break;
            case 4: // other labelled values
                itemView = vi.inflate(R.layout.otherstatusadapter_v3, parent, false);
                break;
            default:
                throw new IllegalArgumentException("Invalid StatusItem type: " + viewType);
        }
        return new StatusViewHolder(itemView, viewType);
    }

    public void bindItemView(final StatusViewHolder holder, int position) {
        // The listeners are reattached on every bind, so a recycled holder reports the item it
        // currently shows.
        final StatusItem item = items.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    if (item.isVisible()) {
                        // The position is found with indexOf at click time rather than captured at
                        // bind time, so it follows the item if the list order has changed. indexOf
                        // gives -1 for a removed item and the first match if an equal item appears
                        // twice.
                        listener.onClick(recyclerView, holder.itemView, items.indexOf(item));
                    }

            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Items that are not visible neither report clicks nor consume long clicks.
                // Returning false leaves the long press unhandled by this view.
                if (item.isVisible()) {
                    return listener.onItemLongClick(recyclerView, holder.itemView, items.indexOf(item));
                } else {
                    return false;
                }
            }
        });

        // Types 1 and 2 are cast to their subclasses by type code. An item with type 2 must be a
        // ForwardStatusItem and one with type 1 a ConnectionStatusItem, or the cast throws
        // ClassCastException.
        switch (item.getType()) {
            case 1:
            case 2:
            case 3:
                if (item.getType() == 2) {
                    if (((ForwardStatusItem) item).isForwarded()) {
                        holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_phone_forwarded_black_48dp));
                    } else {
                        holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_phone_black_48dp));
                    }
                } else if (item.getType() == 1) {
                    if (((ConnectionStatusItem) item).isOnline()) {
                        holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_wifi_black_48dp));
                    } else {
                        holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_signal_wifi_off_black_48dp));
                    }
                } else {
                    holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_account_balance_wallet_black_48dp));
                }
                String summary = item.getSummary();
                // A null summary hides the third line. The else branch must make it visible again
                // because a recycled holder may have hidden it for an earlier item.
                if (summary == null) {
                    holder.thirdLineView.setVisibility(View.GONE);
                } else {
                    holder.thirdLineView.setText(summary);
                    holder.thirdLineView.setVisibility(View.VISIBLE);
                }
                // falls through: these types also show subtitle and title
            case 0:
                String subtitle = item.getSubtitle();
                // As with the summary, visibility is restored explicitly because the holder may
                // have been hidden by a previous item.
                if (subtitle == null) {
                    holder.secondLineView.setVisibility(View.GONE);
                } else {
                    holder.secondLineView.setText(subtitle);
                    holder.secondLineView.setVisibility(View.VISIBLE);
                }
                holder.firstLineView.setText(item.getTitle());
                break;
            case 4:
                List<String> labels = item.getLabels();
                List<String> values = item.getValues();

                // Lines are built only when the layout is empty, so binding the same holder again
                // does not add duplicates. values must have at least as many entries as labels, or
                // values.get throws.
                if (holder.extrasLayout.getChildCount() == 0) {
                    for (int i = 0; i < labels.size(); i++) {
                        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        TextView lineView = (TextView) vi.inflate(R.layout.textview_single_v3, holder.extrasLayout, false);
                        lineView.setText(labels.get(i) + ": " + values.get(i));
                        holder.extrasLayout.addView(lineView);
                    }
                }
                break;
        }
    }

    public void refreshItems(int start, int count) {
        // Only rebinds the existing rows; items added or removed still need the matching insert or
        // remove notifications.
        notifyItemRangeChanged(start, count);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type code is used directly as the view type, so it must be a value
        // inflateHolder accepts.
        return items.get(position).getType();
    }

    public class StatusViewHolder extends RecyclerView.ViewHolder {
        protected TextView firstLineView, secondLineView, thirdLineView;
        protected LinearLayout extrasLayout;
        protected ImageView iconView;

        public StatusViewHolder(View v, int viewType) {
            super(v);
            // Types 1 to 3 fall through so that they also look up the two text lines; fields for
            // views that the layout lacks stay null.
            switch (viewType) {
                case 1:
                case 2:
                case 3:
                    iconView = (ImageView) v.findViewById(R.id.icon1);
                    thirdLineView = (TextView) v.findViewById(R.id.thirdLine);
                    // falls through
                case 0:
                    secondLineView = (TextView) v.findViewById(R.id.secondLine);
                    firstLineView = (TextView) v.findViewById(R.id.firstLine);
                    break;
                case 4:
                    extrasLayout = (LinearLayout) v.findViewById(R.id.otherStatusLayout);
                    break;
            }
        }
    }

    /**
     * The long-click result reports whether the event was consumed, and bindItemView passes it
     * back to the view.
     */
    public interface StatusItemListener extends View.OnClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, View view, int position);

        void onClick(RecyclerView recyclerView, View view, int position);
    }
}
