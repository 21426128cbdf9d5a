package com.dravolix.pokemongo_onlineoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravolix.pokemongo_onlineoffline.model.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per Server, showing name, status and availability, with the status label colored by
 * isOnline().
 */
public class ServerStatusAdapter extends RecyclerView.Adapter<ServerStatusAdapter.ViewHolder>{

    List<Server> servers = new ArrayList<Server>();
    Context context;

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public TextView nameTextView;
        public TextView statusTextView;
        public TextView availabilityTextView;
        public View rootLayout;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            rootLayout = itemView.findViewById(R.id.rootview);

            nameTextView = itemView.findViewById(R.id.serverCounty);
            statusTextView = itemView.findViewById(R.id.serverStatusLbl);
            availabilityTextView = itemView.findViewById(R.id.serverAvailability);
        }

    }

    // Pass in the server list into the constructor
    public ServerStatusAdapter(Context context,List<Server> servers) {
        this.context = context;
        // Keeps the caller's list instance, so the fragment's scrape fills it directly before
        // notifying.
        this.servers = servers;
    }

    @Override
    public ServerStatusAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View rowView = inflater.inflate(R.layout.row_status_server, parent, false);

        // Return a new holder instance
        return new ViewHolder(rowView);
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(ServerStatusAdapter.ViewHolder viewHolder, int position) {
        // Get the data model based on position
        TextView name = viewHolder.nameTextView;
        TextView statusLbl = viewHolder.statusTextView;
        TextView availabilityLbl = viewHolder.availabilityTextView;

        //TODO create a model with flag
        // Set item views based on your views and data model
        name.setText(servers.get(position).getName());
        statusLbl.setText(servers.get(position).getStatusInfo());
        availabilityLbl.setText(servers.get(position).getAvailability());

        // Any server not online gets the red label color.
        if (servers.get(position).isOnline()){
            // Colors are read through the context passed to the constructor, so that context must
            // not be null.
            statusLbl.setTextColor(context.getResources().getColor(R.color.green));
        } else {
            statusLbl.setTextColor(context.getResources().getColor(R.color.red));
        }

    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return servers.size();
    }
}
