/*
 * Gives typed access to the main screen's views. inflate creates the layout, and bind can also
 * wrap a root view that already exists; bind finds the app bar, add button, list, toolbar and
 * empty-state text by id and stops with an exception if any is missing. Callers then use the
 * public fields, and getRoot returns the CoordinatorLayout that holds them.
 */
package com.calneno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calneno.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * This field is private and reached through getRoot, which hands back the layout's top-level
     * CoordinatorLayout.
     */
    private final CoordinatorLayout rootView;
    public final AppBarLayout appbar;
    public final FloatingActionButton fabAdd;
    public final RecyclerView recyclerView;
    public final TextView tvEmpty;
    public final MaterialToolbar toolbar;

    /**
     * The parameters put toolbar before tvEmpty, unlike the field order, and bind passes its
     * arguments in this order.
     */
    private ActivityMainBinding(CoordinatorLayout rootView,
                                 AppBarLayout appbar,
                                 FloatingActionButton fabAdd,
                                 RecyclerView recyclerView,
                                 MaterialToolbar toolbar,
                                 TextView tvEmpty) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.fabAdd = fabAdd;
        this.recyclerView = recyclerView;
        this.toolbar = toolbar;
        this.tvEmpty = tvEmpty;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so no container layout params apply and the view is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation always passes false, so the returned view is the layout root and not the
        // parent, and attaching happens separately below. Passing true with a null parent fails at
        // addView with a NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // One id variable is reused so each error message names the id whose lookup just failed.
        // The checks run in a fixed order, so only the first missing view is reported.
        int id;

        id = R.id.appbar;
        AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
        if (appbar == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.fabAdd;
        FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
        if (fabAdd == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.recyclerView;
        RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
        if (recyclerView == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.toolbar;
        MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvEmpty;
        TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
        if (tvEmpty == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        // The cast throws ClassCastException if the root passed in is not a CoordinatorLayout, for
        // example when a child view is given instead of the layout root.
        return new ActivityMainBinding((CoordinatorLayout) rootView, appbar, fabAdd, recyclerView, toolbar, tvEmpty);
    }
}
