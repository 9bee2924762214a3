/*
 * A fragment that shows one layout resource chosen at creation. It is meant to be built through
 * newInstance so the id travels in its arguments bundle, and layoutEquals lets callers tell slides
 * apart by that id.
 */
package com.dravilor.podscontrol.activity.support;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Slide extends Fragment {
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    private int layoutResId;

    public static Slide newInstance(int layoutResId) {
        Slide slide = new Slide();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        // Keeping the id in the arguments rather than only in a field lets it survive when the
        // framework recreates the fragment through its no-argument constructor.
        slide.setArguments(args);

        return slide;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ((this.getArguments() != null) && this.getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            this.layoutResId = this.getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(this.layoutResId, container, false);
    }

    public boolean layoutEquals(int rhsLayoutResId) {
        return this.layoutResId == rhsLayoutResId;
    }
}
