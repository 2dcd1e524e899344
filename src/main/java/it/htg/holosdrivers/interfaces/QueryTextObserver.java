/*
 * Relays SearchView text changes to a set of registered BordereauAdapters by running each
 * adapter's filter with the current text. The last text is kept in filterText, so an adapter
 * registered after a query was typed is filtered at once. onClose resets the text to empty and
 * refilters every adapter, which clears their filtering.
 */
package it.htg.holosdrivers.interfaces;

import android.widget.SearchView;

import it.htg.holosdrivers.adapter.BordereauAdapter;

import java.util.ArrayList;

public class QueryTextObserver implements SearchView.OnQueryTextListener {

    /**
     * Starts empty, so adapters registered before any typing are not filtered when added.
     */
    private String filterText = "";
    private ArrayList<BordereauAdapter> bordereauAdapters = new ArrayList<BordereauAdapter>();

    public void addBordereauAdapter(BordereauAdapter bordereauAdapter) {
        // Null and already registered adapters are ignored, so each adapter is held at most once
        // and filtered once per text change.
        if(bordereauAdapter != null && !bordereauAdapters.contains(bordereauAdapter)) {
            bordereauAdapters.add(bordereauAdapter);
            // Catch-up step: a late adapter gets the query already typed, e.g. "ab" typed before
            // it was added.
            if(!filterText.isEmpty()) {
                filter(bordereauAdapter);
            }
        }
    }

    public void removeBordereauAdapter(BordereauAdapter bordereauAdapter) {
        if(bordereauAdapter != null) {
            if(bordereauAdapters.contains(bordereauAdapter)) {
                bordereauAdapters.remove(bordereauAdapter);
            }
        }
        if(bordereauAdapter != null) {
            if(bordereauAdapters.contains(bordereauAdapter)) {
                bordereauAdapters.remove(bordereauAdapter);
            }
        }
    }

    private void notifyQueryTextChange(String newText) {
        // Stored before the loop so that adapters added later use this same text.
        filterText = newText;
        for(BordereauAdapter bordereauAdapter : bordereauAdapters) {
            if(bordereauAdapter != null) {
                filter(bordereauAdapter);
            } else {
                bordereauAdapters.remove(bordereauAdapter);
            }
        }
    }

    private void filter(BordereauAdapter bordereauAdapter) {
        bordereauAdapter.getFilter().filter(filterText);
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false lets the SearchView carry out its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        notifyQueryTextChange(newText);
        // Returning false leaves the SearchView's default handling, such as showing suggestions,
        // in place.
        return false;
    }

    /**
     * Called by the owner when the search closes; an empty filter text restores every adapter's
     * listing.
     */
    public void onClose() {
        filterText = "";
        notifyQueryTextChange("");
    }
}
