package com.dravolix.pokemongo_onlineoffline;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one row per country with a green or red icon. It keeps references to the caller's lists
 * rather than copies, so callers that mutate them must notify.
 */
public class CountryAvailableAdapter extends RecyclerView.Adapter<CountryAvailableAdapter.ViewHolder> {

    List<String> countryNames = new ArrayList<String>();
    List<Boolean> countryStatus = new ArrayList<>();
    Context context;

    IconicsDrawable icOnline;
    IconicsDrawable icOffline;

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public TextView nameTextView;
        public ImageView imageView;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            nameTextView = itemView.findViewById(R.id.serverCounty);
            imageView = itemView.findViewById(R.id.serverStatusIc);
        }
    }

    // Pass in the country names and their availability into the constructor
    public CountryAvailableAdapter(Context context, List<String> countryNames, List<Boolean> countryStatus) {
        this.context = context;
        this.countryNames = countryNames;
        this.countryStatus = countryStatus;

        // Both icons are built once per adapter and shared by every row, at 24dp each.
        icOnline = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_check_circle)
                .color(Color.GREEN)
                .sizeDp(24);

        icOffline = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_cancel)
                .color(Color.RED)
                .sizeDp(24);
    }

    @Override
    public CountryAvailableAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View rowView = inflater.inflate(R.layout.row_country_available, parent, false);

        // Return a new holder instance
        return new ViewHolder(rowView);
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(CountryAvailableAdapter.ViewHolder viewHolder, int position) {
        // Get the data model based on position
        TextView name = viewHolder.nameTextView;
        ImageView icStatus = viewHolder.imageView;

        //TODO create a model with flag
        // Set item views based on your views and data model
        name.setText(countryNames.get(position));

        // The flag is auto-unboxed, so a null element throws NullPointerException.
        if (countryStatus.get(position)){
            icStatus.setImageDrawable(icOnline);
        } else {
            icStatus.setImageDrawable(icOffline);
        }
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        // Only the names list sets the row count.
        return countryNames.size();
    }
}
