/*
 * Binds a list of ItemTitle objects to RecyclerView rows with three text lines and an optional
 * image button. Row and button clicks go to an ItemClickListener with the position captured at
 * bind time. The list is held by reference, so removeItem changes the caller's list and then
 * notifies the view so later rows rebind with shifted positions. The selected serial lives in a
 * static field shared by all instances. It tints the matching row.
 */
package com.lanrario.callmanager.manageall;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanrario.callmanager.R;

import java.util.List;

public class ManageAllAdapter extends RecyclerView.Adapter {

    /**
     * Because this is static, it outlives any single adapter and is shared between instances.
     * Callers therefore reset it explicitly, as ManageAllActivity does with null.
     */
    private static String selectedSimNo;
    private final List<ItemTitle> items;
    private final Context context;
    private final ItemClickListener listener;
    private final RecyclerView recyclerView;
    /**
     * Two places read this: configureHolder decides whether to attach a button listener, and the
     * inner ViewHolder hides the button when it is false.
     */
    private final boolean showDeleteButton;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        configureHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because every row uses the same layout.
        return createItemHolder(parent, viewType);
    }

    /*
     * Overrides default onBindViewHolder to
     * programmatically add onClick listeners
     * for each row view
     */
    public ManageAllAdapter(Context context, List<ItemTitle> items,
                     ItemClickListener listener, RecyclerView recyclerView,
                     boolean showDeleteButton) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.recyclerView = recyclerView;
        this.showDeleteButton = showDeleteButton;
    }

    // return ItemTitle object at specified position
    public ItemTitle getItem(int position) {
        return items.get(position);
    }

    // return size of backing list
    public int getCount() {
        return items.size();
    }

    public ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // inflate the custom layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = inflater.inflate(R.layout.managealladapter_2lines, parent, false);
        return new ViewHolder(itemView, listener);  // instantiating own viewHolder
    }

    /**
     * Listeners are set again on every bind because holders are recycled. Each listener captures
     * the position of this bind, which is why removeItem must notify later rows to rebind.
     */
    public void configureHolder(final ViewHolder holder, final int position) {
        // Get data model based on position
        ItemTitle myTitle = items.get(position);

        // row click listener
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(recyclerView, holder.itemView, position);
            }
        });

        // When the button is hidden, no listener is attached to it.
        if (showDeleteButton) {
            // delete button click listener
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(recyclerView, holder.deleteButton, position);
                }
            });
        }

        // third line shows current Sim or update date
        if (myTitle.isCurrentSim()) {
            // Both branches set the text, typeface and icon, so a recycled holder keeps nothing
            // from its previous row. The current Sim gets a renew icon instead of the delete icon,
            // and its click still reaches the same listener path.
            holder.thirdLine.setText(context.getResources()
                    .getString(R.string.current_sim));
            holder.thirdLine.setTypeface(Typeface.create
                    (Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            holder.deleteButton.setImageResource(R.drawable.ic_autorenew_black_24dp);
        } else {
            holder.thirdLine.setText(context.getResources()
                    .getString(R.string.updated) + ": " + myTitle.getUpdated());
            holder.thirdLine.setTypeface(Typeface.DEFAULT);
            holder.deleteButton.setImageResource(R.drawable.btn_delete);
        }

        // set other two text views
        holder.secondLine.setText(context.getResources()
                .getString(R.string.opened) + ": " + myTitle.getOpened());
        holder.firstLine.setText(context.getResources()
                .getString(R.string.sim_serial) + ": " + myTitle.getSimNo());

        // The else branch clears the tint, which a recycled holder may still carry from a
        // previously selected row.
        if (selectedSimNo != null && myTitle.getSimNo().equals(selectedSimNo)) {
            holder.itemView.setBackgroundColor(context.getResources().
                    getColor(R.color.weak_blue));
        } else {
            holder.itemView.setBackgroundColor(context.getResources().
                    getColor(android.R.color.transparent));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setSelectedSimNo(String simno) {
        selectedSimNo = simno;
    }

    public String getSelectedSimNo() {
        return selectedSimNo;
    }

    /**
     * A full rebind is needed because the previously highlighted row, wherever it is, must lose
     * its tint.
     */
    public void setSelectedPosition(int position) {
        selectedSimNo = items.get(position).getSimNo();
        notifyDataSetChanged();
    }

    public void removeItem(int index) {
        items.remove(index);
        notifyItemRemoved(index);
        // For example, removing index 1 from five items leaves four. The range (1, 3) rebinds
        // positions 1 to 3, so their click listeners capture the new positions.
        notifyItemRangeChanged(index, items.size() - index);
    }

    public interface ItemClickListener {
        void onClick(RecyclerView parent, View view, int position);
    }

    /**
     * This is an inner class, not a static one, so it can read the outer adapter's
     * showDeleteButton.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView firstLine;
        public TextView secondLine;
        public TextView thirdLine;
        public ImageButton deleteButton;

        public ViewHolder(View v, ItemClickListener listener) {
            super(v);
            thirdLine = (TextView)v.findViewById(R.id.thirdLine);
            secondLine = (TextView)v.findViewById(R.id.secondLine);
            firstLine = (TextView)v.findViewById(R.id.firstLine);
            deleteButton = (ImageButton)v.findViewById(R.id.deleteButton);
            if (!showDeleteButton) {
                deleteButton.setVisibility(View.GONE);
            }
        }
    }
}
