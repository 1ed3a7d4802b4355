// Stand-in for the Maps SDK's SupportMapFragment (not served by any registry): a support-v4
// fragment whose view is a plain text box that the GoogleMap stand-in writes its markers into.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.rgb(200, 230, 200));
        view.setTextColor(Color.BLACK);
        map = new GoogleMap(view);
        view.setText("Map");
        return view;
    }

    /** Null until the fragment's view exists, as with the real fragment. */
    public GoogleMap getMap() {
        return map;
    }
}
