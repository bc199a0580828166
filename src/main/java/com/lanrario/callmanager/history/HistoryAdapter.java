/*
 * Shows forwarding history rows in a RecyclerView, followed by one extra trailing row that states
 * the configured history limit. getItemCount reports one more than the list size, and
 * getItemViewType marks that last position as the text type. inflateHolder picks the layout for
 * each type, and the holder looks up only the views that layout has. bindItemView then fills
 * either the limit text or the badge, number and time of a history item. The limit is read from
 * default shared preferences under "pref_history", where it is stored as a string.
 */
package com.lanrario.callmanager.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrario.callmanager.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter {
    private final List<HistoryItem> items;
    private final HistoryItemListener listener;
    private final RecyclerView recyclerView;

    private final Context context;
    private final SharedPreferences preferences;

    public HistoryAdapter(Context context, List<HistoryItem> items, HistoryItemListener listener, RecyclerView recyclerView) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HistoryViewHolder viewHolder = (HistoryViewHolder) holder;
        bindItemView(viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * View types returned by getItemViewType(): a history row, and the trailing limit row.
     */
    private static final int VIEWITEM = 0;
    private static final int VIEWTEXT = 1;

    /**
     * Throws for any type other than the two constants. getItemViewType only returns those two, so
     * this branch is reached only if the type mapping changes without this switch changing with
     * it.
     */
    public HistoryViewHolder inflateHolder(ViewGroup parent, int viewType) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView;
        switch (viewType) {
            case VIEWITEM:
                itemView = vi.inflate(R.layout.historyadapter_v3, parent, false);
                break;
            case VIEWTEXT:
                itemView = vi.inflate(R.layout.textviewx1, parent, false);
                break;
            default:
                throw new IllegalArgumentException("Invalid HistoryItem type: " + viewType);

        }
        // The holder gets the same viewType so it looks up only ids present in the inflated
        // layout; for a limit-row holder, timeText and badgeText stay null.
        return new HistoryViewHolder(itemView, viewType);
    }

    public void bindItemView(HistoryViewHolder holder, int position) {
        // A position equal to items.size() is the extra row added by getItemCount. It must be
        // handled before items.get, which would throw IndexOutOfBoundsException at that position.
        if (position == items.size()) {
            // The preference is kept as a string and parsed here. A missing key yields "40", and
            // an unparsable value falls back to 40, so "abc" also shows the limit text with 40.
            String maxRecordsText = preferences.getString("pref_history", String.valueOf(40));
            int maxRecords;
            try {
               maxRecords =  Integer.parseInt(maxRecordsText);
            } catch (NumberFormatException nfe) {
                maxRecords = 40;
            }
            holder.primaryText.setText(context.getResources().getString(R.string.history_limit_des, maxRecords));
            return;
        }
        HistoryItem item = items.get(position);
        // Modes 0, 1 and 2 each set a letter and a background colour. Any other mode leaves the
        // badge as it was last set, which for a recycled holder is the previous row's badge.
        switch (item.getMode()) {
            case 0:
                holder.badgeText.setText("O");
                holder.badgeText.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
                break;
            case 1:
                holder.badgeText.setText("M");
                holder.badgeText.setBackgroundColor(context.getResources().getColor(R.color.holo_blue_dark));
                break;
            case 2:
                holder.badgeText.setText("A");
                holder.badgeText.setBackgroundColor(context.getResources().getColor(R.color.holo_red_light));
                break;
        }
        String number = item.getNumber();
        // A null number is shown with the text of the action__cancel_forw string resource instead
        // of a number.
        if (number == null) {
            number = context.getResources().getString(R.string.action__cancel_forw);
        }
        holder.primaryText.setText(number);
        long time = item.getTime();
        Date forwardDate = new Date(time);
        // Today's date is read before setTime overwrites the calendar with the item's time. In the
        // reverse order the item would be compared with itself and every row would show the today
        // label.
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTime(forwardDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String monthDay;
        // Only the same year, month and day of month count as today, so yesterday at 23:59 shows
        // as month/day. Calendar months are zero-based, hence month + 1: a time on the fifth of
        // March shows "3/5".
        if (currentYear == year && currentMonth == month && currentDay == day) {
            monthDay = context.getResources().getString(R.string.today);
        } else {
            monthDay = (month + 1)+ "/" + day;
        }
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // The hour uses the 24-hour field without padding, and the minutes are padded to two
        // digits: 9:05 in the evening becomes "21:05", and 7:03 in the morning becomes "7:03".
        String hourMinute = monthDay + "\n" +  hour + ":" + (minute < 10 ? "0" + String.valueOf(minute) : String.valueOf(minute));
        holder.timeText.setText(hourMinute);


    }

    @Override
    public int getItemCount() {
        // The +1 is the trailing limit row, so the count is 1 even when there is no history.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == items.size()) {
            return VIEWTEXT;
        }
        return VIEWITEM;
    }


    /**
     * Fields for views that the chosen layout lacks stay null; bindItemView touches only
     * primaryText on the limit row.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        protected TextView timeText, primaryText, badgeText;

        public HistoryViewHolder(View v, int viewType) {
            super(v);
            switch (viewType) {
                case VIEWITEM:
                    timeText = (TextView) v.findViewById(R.id.secondLine);
                    primaryText = (TextView) v.findViewById(R.id.firstLine);
                    badgeText = (TextView) v.findViewById(R.id.summaryLine);
                    break;
                case VIEWTEXT:
                    primaryText = (TextView) v.findViewById(android.R.id.text1);
                    break;
            }
        }
    }

    /**
     * Adds a callback carrying the list and the clicked row's position; implementers must also
     * supply the plain View.OnClickListener method.
     */
    public interface HistoryItemListener extends View.OnClickListener {
        void onClick(RecyclerView recyclerView, View view, int position);
    }
}
