/*
 * Shows clubs in a list that a search box can narrow. The adapter keeps two lists: clubs, the full
 * list, which the adapter never changes, and filtered, the list that every position indexes. The
 * Filter builds a new matching list from clubs on a worker thread. publishResults then swaps it
 * into filtered on the UI thread and calls notifyDataSetChanged, so the list redraws with the new
 * count.
 */
package uk.co.tallevel.fliplayer.view.clublist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import uk.co.tallevel.fliplayer.PlayerApplication;
import uk.co.tallevel.fliplayer.R;

/**
 * Club list rows (name and badge). Positions refer to the filtered list, which the search box
 * narrows by club name.
 */
public class ClubListAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<Club> clubs;
    private ArrayList<Club> filtered;
    private Filter filter;

    public ClubListAdapter(Context context, ArrayList<Club> clubs) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clubs = clubs;
        // Both fields start as the same list object, so every club shows until the first filter
        // runs.
        this.filtered = clubs;
    }

    @Override
    public int getCount() {
        return filtered.size();
    }

    @Override
    public Object getItem(int position) {
        return filtered.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the filtered list, so an item's id changes whenever the filter
        // does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows are reused as they are. attachToRoot is false because the list view adds
        // the row itself.
        if (view == null) {
            view = inflater.inflate(R.layout.club_list_row, parent, false);
        }
        Club club = filtered.get(position);

        TextView name = (TextView) view.findViewById(R.id.club_list_row_name);
        name.setText(club.getName());
        name.setTypeface(PlayerApplication.dosisLight);

        // The badge drawable is named by the club's OPTA ID.
        int imgIndex = context.getResources().getIdentifier(club.getOptaId(), "drawable",
                context.getPackageName());
        ImageView badge = (ImageView) view.findViewById(R.id.club_list_row_badge);
        // getIdentifier returns 0 when no drawable has that name, for example when the OPTA ID is
        // null or unknown. The row then falls back to the shield icon.
        badge.setImageResource(imgIndex != 0 ? imgIndex : R.drawable.ic_shield_black_24dp);
        return view;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so every caller works with the same Filter.
        if (filter == null) {
            filter = new Filter() {
                /** Keeps the clubs whose name contains the query, ignoring case; empty keeps all. */
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    ArrayList<Club> result = new ArrayList<>();
                    // For example, "  ARS " becomes "ars" and matches "Arsenal". An empty query
                    // matches every name, because contains("") is always true.
                    String query = constraint == null ? ""
                            : constraint.toString().trim().toLowerCase(Locale.getDefault());
                    // Always searches the full list, not the current filtered one, so a query can
                    // widen the results as well as narrow them.
                    for (Club club : clubs) {
                        if (club.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                            result.add(club);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = result;
                    results.count = result.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the list and leaves clubs untouched.
                    filtered = (ArrayList<Club>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
