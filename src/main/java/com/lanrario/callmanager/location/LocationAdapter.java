/*
 * Shows a list of location rules as a RecyclerView, with one row per LocationItem plus one footer
 * row after the last item. Each item's event picks one of three layouts: a three-line row with a
 * toggle and a delete button for "connect", a one-line header for "separator", and a two-line
 * toggle row for any other event. Clicks and toggle changes go to the ItemListener, together with
 * the RecyclerView and the row position. The items list is the caller's own list, so removeItem
 * changes that list and then tells the RecyclerView which rows moved.
 */
package com.lanrario.callmanager.location;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanrario.callmanager.R;

import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ViewHolder>
{

    private final Context context;
    /**
     * The caller's list is kept as the same reference; removeItem removes entries from it
     * directly.
     */
    private final List<LocationItem> items;
    private final ItemListener listener;
    private final RecyclerView recyclerView;

    public LocationAdapter(Context context, List<LocationItem> items, ItemListener listener, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.recyclerView = recyclerView;
    }

    public LocationItem getItem(int index) {
        return items.get(index);
    }

    /**
     * Gives the same count as getItemCount: every item plus the footer.
     */
    public int getRowCount() {
        return 1 + items.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Positions 0 to items.size()-1 are items, and position items.size() is the footer. For
        // example, with 3 items, positions 0 to 2 get type 0, 1 or 2 from their event, and
        // position 3 gets type 3.
        if (position < items.size()) {
            String event = items.get(position).getEvent();
            if (event.equals("connect")) {
                return 0;
            } else if (event.equals("separator")) {
                return 1;
            } else {
                return 2;
            }
        } else {
            // footer row
            return 3;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.mainsettingsadapter_3lines, viewGroup, false);
                break;
            case 1:
                view = inflater.inflate(R.layout.mainsettingsadapter_separator, viewGroup, false);
                break;
            case 2:
                view = inflater.inflate(R.layout.mainsettingsadapter_2lines, viewGroup, false);
                break;
            case 3:
                view = inflater.inflate(R.layout.newlocationfooter, viewGroup, false);
                break;
            default:
                throw new IllegalArgumentException("Invalid MainItem type: " + String.valueOf(viewType));
        }
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The footer holder has no views looked up, so it gets no binding and no click listener
        // here.
        if (position == items.size()) return;

        // The listener keeps the position it was bound with. That is correct only because
        // removeItem asks the RecyclerView to rebind the rows that shift.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(recyclerView, holder.itemView, position);
            }
        });

        String forwardTo = items.get(position).getForwardTo();
        // A rule with no forwarding number shows the cancelforw string instead.
        if (forwardTo == null) forwardTo = context.getResources().getString(R.string.cancelforw);
        LocationItem item = items.get(position);
        if (item.getEvent().equals("connect")) {
            // A recycled holder still has the previous row's listener. Clearing it before
            // setChecked stops the programmatic check from reporting a change for the wrong
            // position.
            holder.toggleButton.setOnCheckedChangeListener(null);
            holder.toggleButton.setChecked(item.getEnabledBoolean());
            holder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    listener.onItemChecked(recyclerView, buttonView, position, isChecked);
                }
            });
            holder.thirdLine.setText(forwardTo);
            holder.secondLine.setText(item.getSSID());
            holder.firstLine.setText(item.getName());
            // Passing deleteButton, not itemView, as the view lets the listener tell a delete from
            // a row click at the same position.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(recyclerView, holder.deleteButton, position);
                }
            });
        } else if (item.getEvent().equals("separator")) {
            holder.firstLine.setText(item.getName());
        } else {
            holder.toggleButton.setOnCheckedChangeListener(null);
            holder.toggleButton.setChecked(item.getEnabledBoolean());
            holder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    listener.onItemChecked(recyclerView, buttonView, position, isChecked);
                }
            });
            holder.thirdLine.setText(forwardTo);
            // The two-line layout has a secondLine view, but these events have no SSID, so any
            // text left from a recycled row is cleared.
            holder.secondLine.setText(null);
            if (item.getEvent().equals("disconnect")) {
                holder.firstLine.setText(context.getResources().getString(R.string.disconnect));
            } else if (item.getEvent().equals("boot")) {
                holder.firstLine.setText(context.getResources().getString(R.string.boot));
            } else if (item.getEvent().equals("shut")) {
                holder.firstLine.setText(context.getResources().getString(R.string.shut));
            }
        }
        int black = context.getResources().getColor(android.R.color.black);
        holder.firstLine.setTextColor(black);
        // secondLine is null for separator rows. firstLine exists in all three item layouts.
        if (holder.secondLine != null) holder.secondLine.setTextColor(black);
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    /**
     * Removes the item at position and rebinds every row after it so their listeners get the new
     * positions. For example, removing position 1 of 5 leaves 4 items, and rows 1 to 3 (4 - 1 = 3
     * rows) are marked changed.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size() - position);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        protected ToggleButton toggleButton;
        protected ImageButton deleteButton;
        protected TextView firstLine;
        protected TextView secondLine;
        protected TextView thirdLine;


        /**
         * Looks up only the views present in the layout for type viewType. Fields of the other types stay
         * null, and type 3 looks up none.
         */
        public ViewHolder(View v, int viewType) {
            super(v);
            switch (viewType) {
                case 0:
                    toggleButton = (ToggleButton) v.findViewById(R.id.toggleButton);
                    thirdLine = (TextView) v.findViewById(R.id.thirdLine);
                    secondLine = (TextView) v.findViewById(R.id.secondLine);
                    firstLine = (TextView) v.findViewById(R.id.firstLine);
                    deleteButton = (ImageButton) v.findViewById(R.id.deleteButton);
                    break;
                case 1:
                    firstLine = (TextView) v.findViewById(R.id.firstLine);
                    break;
                case 2:
                    toggleButton = (ToggleButton) v.findViewById(R.id.toggleButton);
                    thirdLine = (TextView) v.findViewById(R.id.thirdLine);
                    secondLine = (TextView) v.findViewById(R.id.secondLine);
                    firstLine = (TextView) v.findViewById(R.id.firstLine);
                    break;
            }
        }

    }

    /**
     * Implementers must also supply the plain onClick(View) inherited from View.OnClickListener,
     * as well as the three-argument overload.
     */
    public interface ItemListener extends View.OnClickListener {
        void onItemChecked(RecyclerView recyclerView, CompoundButton buttonView, int position, boolean isChecked);

        void onClick(RecyclerView recyclerView, View view, int position);
    }
}
