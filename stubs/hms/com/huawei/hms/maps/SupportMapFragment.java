// Plain stand-in for HMS Map Kit's map fragment: a solid-colour view instead of the rendered map.
package com.huawei.hms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xaa, 0xd3, 0xdf));
        return view;
    }

    /** Hands over the map once its view is laid out; the map then reports its first camera move. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Throws before onCreateView; HMS's fragment accepts earlier calls.
        View view = requireView();
        view.post(() -> {
            HuaweiMap map = new HuaweiMap(view);
            callback.onMapReady(map);
            map.reportMove();
        });
    }
}
