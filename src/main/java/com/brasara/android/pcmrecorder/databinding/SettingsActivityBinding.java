/*
 * Wraps the settings_activity layout and exposes four required child views as typed fields. The
 * inflate overloads create the view tree, and bind finds each child by ID under the root. A
 * missing child makes bind throw, naming that view, so a built binding always holds all four
 * views.
 */
package com.brasara.android.pcmrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brasara.android.pcmrecorder.R;

public final class SettingsActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final FrameLayout settings;

  @NonNull
  public final AppCompatButton settingsCancelAd;

  @NonNull
  public final LinearLayoutCompat settingsLayoutAd;

  @NonNull
  public final LinearLayoutCompat settingsProgressAd;

  private SettingsActivityBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull FrameLayout settings, @NonNull AppCompatButton settingsCancelAd,
      @NonNull LinearLayoutCompat settingsLayoutAd,
      @NonNull LinearLayoutCompat settingsProgressAd) {
    this.rootView = rootView;
    this.settings = settings;
    this.settingsCancelAd = settingsCancelAd;
    this.settingsLayoutAd = settingsLayoutAd;
    this.settingsProgressAd = settingsProgressAd;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; when attachToParent is true, the root is
    // added explicitly on the next lines.
    View root = inflater.inflate(R.layout.settings_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsActivityBinding bind(@NonNull View rootView) {
    int id;
    // Each miss exits the block early while id still holds the ID that failed. Lookups run in the
    // order settings, cancel button, ad layout, then progress layout.
    missingId: {
      id = R.id.settings;
      FrameLayout settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.settings_cancel_ad;
      AppCompatButton settingsCancelAd = ViewBindings.findChildViewById(rootView, id);
      if (settingsCancelAd == null) {
        break missingId;
      }

      id = R.id.settings_layout_ad;
      LinearLayoutCompat settingsLayoutAd = ViewBindings.findChildViewById(rootView, id);
      if (settingsLayoutAd == null) {
        break missingId;
      }

      id = R.id.settings_progress_ad;
      LinearLayoutCompat settingsProgressAd = ViewBindings.findChildViewById(rootView, id);
      if (settingsProgressAd == null) {
        break missingId;
      }

      // The root is cast with no type check, so a root that is not a LinearLayoutCompat throws
      // ClassCastException instead of the missing-view error.
      return new SettingsActivityBinding((LinearLayoutCompat) rootView, settings, settingsCancelAd,
          settingsLayoutAd, settingsProgressAd);
    }
    // The failed ID is resolved to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
