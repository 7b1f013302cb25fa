/*
 * Binds one app item card. inflate creates the item layout, or bind takes its root
 * MaterialCardView, and bind resolves fourteen child views by id into public final fields. If a
 * view is missing, it throws a NullPointerException that names the first missing id. The fields
 * cover the icon and text rows, the check, update and force-reinstall buttons, and the download
 * status text, percent text and progress bar, so callers can change those views without looking
 * them up again. getRoot returns the card itself.
 */
package com.calneno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calneno.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ItemAppBinding implements ViewBinding {
    /**
     * This is the card that bind received and that contains the views of every other field, and
     * getRoot returns it.
     */
    private final MaterialCardView rootView;
    public final MaterialButton btnCheck;
    public final MaterialButton btnForceReinstall;
    public final MaterialButton btnUpdate;
    public final ProgressBar downloadProgressBar;
    public final ImageView ivAppIcon;
    /**
     * Both containers are typed as LinearLayout. If the layout's views with these ids are another
     * type, the assignment in bind throws ClassCastException.
     */
    public final LinearLayout layoutButtons;
    public final LinearLayout layoutProgress;
    public final TextView tvAppLabel;
    public final TextView tvDownloadPercent;
    public final TextView tvDownloadStatus;
    public final TextView tvInstalled;
    public final TextView tvLatest;
    public final TextView tvNote;
    public final TextView tvPackage;

    /**
     * There are fifteen positional parameters, among them seven TextViews, three MaterialButtons
     * and two LinearLayouts. Swapping two arguments of the same type still compiles but binds the
     * wrong view to a field, so the call at the end of bind must keep exactly this order.
     */
    private ItemAppBinding(MaterialCardView rootView,
                            MaterialButton btnCheck,
                            MaterialButton btnForceReinstall,
                            MaterialButton btnUpdate,
                            ProgressBar downloadProgressBar,
                            ImageView ivAppIcon,
                            LinearLayout layoutButtons,
                            LinearLayout layoutProgress,
                            TextView tvAppLabel,
                            TextView tvDownloadPercent,
                            TextView tvDownloadStatus,
                            TextView tvInstalled,
                            TextView tvLatest,
                            TextView tvNote,
                            TextView tvPackage) {
        this.rootView = rootView;
        this.btnCheck = btnCheck;
        this.btnForceReinstall = btnForceReinstall;
        this.btnUpdate = btnUpdate;
        this.downloadProgressBar = downloadProgressBar;
        this.ivAppIcon = ivAppIcon;
        this.layoutButtons = layoutButtons;
        this.layoutProgress = layoutProgress;
        this.tvAppLabel = tvAppLabel;
        this.tvDownloadPercent = tvDownloadPercent;
        this.tvDownloadStatus = tvDownloadStatus;
        this.tvInstalled = tvInstalled;
        this.tvLatest = tvLatest;
        this.tvNote = tvNote;
        this.tvPackage = tvPackage;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemAppBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no container, so no parent layout params apply and the card is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemAppBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation always passes false, so the returned view is the card and not the parent, and
        // attaching is done by the addView below. If attachToParent is true and parent is null,
        // addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.item_app, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemAppBinding bind(@NonNull View rootView) {
        // One id variable is reused so each message names the lookup that just failed. Lookups run
        // in alphabetical order of field name and stop at the first miss. For example, if both
        // tvLatest and tvNote are absent, only tvLatest is reported.
        int id;

        id = R.id.btnCheck;
        // findChildViewById searches the descendants of rootView, and its generic result is cast
        // to the declared type at this assignment, so a view with the right id but the wrong class
        // throws ClassCastException here.
        MaterialButton btnCheck = ViewBindings.findChildViewById(rootView, id);
        if (btnCheck == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.btnForceReinstall;
        MaterialButton btnForceReinstall = ViewBindings.findChildViewById(rootView, id);
        if (btnForceReinstall == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.btnUpdate;
        MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
        if (btnUpdate == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.downloadProgressBar;
        ProgressBar downloadProgressBar = ViewBindings.findChildViewById(rootView, id);
        if (downloadProgressBar == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.ivAppIcon;
        ImageView ivAppIcon = ViewBindings.findChildViewById(rootView, id);
        if (ivAppIcon == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.layoutButtons;
        LinearLayout layoutButtons = ViewBindings.findChildViewById(rootView, id);
        if (layoutButtons == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.layoutProgress;
        LinearLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
        if (layoutProgress == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvAppLabel;
        TextView tvAppLabel = ViewBindings.findChildViewById(rootView, id);
        if (tvAppLabel == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvDownloadPercent;
        TextView tvDownloadPercent = ViewBindings.findChildViewById(rootView, id);
        if (tvDownloadPercent == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvDownloadStatus;
        TextView tvDownloadStatus = ViewBindings.findChildViewById(rootView, id);
        if (tvDownloadStatus == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvInstalled;
        TextView tvInstalled = ViewBindings.findChildViewById(rootView, id);
        if (tvInstalled == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvLatest;
        TextView tvLatest = ViewBindings.findChildViewById(rootView, id);
        if (tvLatest == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvNote;
        TextView tvNote = ViewBindings.findChildViewById(rootView, id);
        if (tvNote == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvPackage;
        TextView tvPackage = ViewBindings.findChildViewById(rootView, id);
        if (tvPackage == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        // The cast throws ClassCastException if the root is not a MaterialCardView. The arguments
        // follow the constructor's parameter order one for one.
        return new ItemAppBinding((MaterialCardView) rootView,
            btnCheck, btnForceReinstall, btnUpdate,
            downloadProgressBar, ivAppIcon,
            layoutButtons, layoutProgress,
            tvAppLabel, tvDownloadPercent, tvDownloadStatus,
            tvInstalled, tvLatest, tvNote, tvPackage);
    }
}
