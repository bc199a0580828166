/*
 * Backs the phone-number autocomplete with a filter that matches numbers by prefix while ignoring
 * spaces. allNumbers keeps its own copy of the full list. It needs one because publishResults
 * clears and refills the adapter's displayed list, and each filter pass reads only allNumbers.
 * Each pass builds a new matches list and hands it to publishResults through FilterResults.
 */
package com.lanrario.callmanager.manual;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class PhoneNumberAdapter extends ArrayAdapter<String> {
    private ArrayList<String> allNumbers;
    List<String> matches;

    public PhoneNumberAdapter (Context context, int layoutResourceId, ArrayList<String> data) {
        super(context, layoutResourceId, data);
        // ArrayAdapter keeps and mutates the list passed to super. Copying it here keeps the full
        // set of numbers after clear() empties the displayed list.
        allNumbers = new ArrayList<>(data);
        matches = new ArrayList<>();
    }

    @Override
    public Filter getFilter() {
        return numberFilter;
    }

    Filter numberFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // This text is what goes into the field when a suggestion is chosen.
            if (resultValue==null) return "";
            return ((String) resultValue).trim();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // A null constraint returns results with a count of 0, so publishResults leaves the
            // list as it is.
            if(constraint == null) return new Filter.FilterResults();
            // Each run fills a new list. Filtering runs on a background thread and publishing on
            // the main thread, so a later run must not change the list still being published.
            matches = new ArrayList<>();

            // Match ignoring spaces on both sides
            for (String number : allNumbers) {
                // Spaces are stripped from both sides. Example: the input "555 01" matches the
                // stored "5550123".
                if (number.replaceAll(" ","").startsWith(constraint.toString().replaceAll(" ",""))) matches.add(number);
            }
            Filter.FilterResults filterResults = new Filter.FilterResults();
            filterResults.values = matches;
            filterResults.count = matches.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            List<String> filterList = (ArrayList<String>) results.values;
            // When nothing matches, the previous suggestions stay in place.
            if(results != null && results.count > 0) {
                clear();
                try {
                    for (String number : filterList) add(number);
                } catch (ConcurrentModificationException e) {
                    Log.e("PhoneNumAdapter", "AutoComplete Error: " + e.toString());
                }
                notifyDataSetChanged();
            }
        }
    };
}
