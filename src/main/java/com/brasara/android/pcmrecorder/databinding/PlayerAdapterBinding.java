/*
 * Wraps the player_adapter layout so callers get its eight child views as typed fields instead of
 * looking each up by ID. Both inflate overloads create the view tree and pass it to bind, which
 * finds every required child under the root and builds the object. If any child is missing, bind
 * throws at once and no instance is made. Every field is set once in the private constructor and
 * never changes, so a binding always stays tied to the one view tree it was built from.
 */
package com.brasara.android.pcmrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brasara.android.pcmrecorder.R;

public final class PlayerAdapterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageButton playerAdapterButtonAccessory;

  /**
   * Not looked up by ID: bind sets this to the root view itself, so it is the same object that
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout playerAdapterCell;

  @NonNull
  public final AppCompatTextView playerAdapterCreated;

  @NonNull
  public final AppCompatTextView playerAdapterQuality;

  @NonNull
  public final AppCompatImageView playerAdapterSd;

  @NonNull
  public final AppCompatTextView playerAdapterSize;

  @NonNull
  public final AppCompatTextView playerAdapterTime;

  @NonNull
  public final AppCompatTextView playerAdapterTitle;

  private PlayerAdapterBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageButton playerAdapterButtonAccessory,
      @NonNull LinearLayout playerAdapterCell, @NonNull AppCompatTextView playerAdapterCreated,
      @NonNull AppCompatTextView playerAdapterQuality, @NonNull AppCompatImageView playerAdapterSd,
      @NonNull AppCompatTextView playerAdapterSize, @NonNull AppCompatTextView playerAdapterTime,
      @NonNull AppCompatTextView playerAdapterTitle) {
    this.rootView = rootView;
    this.playerAdapterButtonAccessory = playerAdapterButtonAccessory;
    this.playerAdapterCell = playerAdapterCell;
    this.playerAdapterCreated = playerAdapterCreated;
    this.playerAdapterQuality = playerAdapterQuality;
    this.playerAdapterSd = playerAdapterSd;
    this.playerAdapterSize = playerAdapterSize;
    this.playerAdapterTime = playerAdapterTime;
    this.playerAdapterTitle = playerAdapterTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerAdapterBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent with no attachment means the root gets no layout params from a parent
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerAdapterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so the parent only supplies layout params here;
    // any attaching is done explicitly on the next lines.
    View root = inflater.inflate(R.layout.player_adapter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens before bind, so the binding wraps the same root that now sits in the
    // parent.
    return bind(root);
  }

  @NonNull
  public static PlayerAdapterBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order, and any miss breaks out of this block. At that point id still
    // holds the ID of the view that failed, which the code after the block reports.
    missingId: {
      id = R.id.player_adapter_button_accessory;
      // findChildViewById searches the root's descendants, so a view nested at any depth under the
      // root is found.
      AppCompatImageButton playerAdapterButtonAccessory = ViewBindings.findChildViewById(rootView, id);
      if (playerAdapterButtonAccessory == null) {
        break missingId;
      }

      // A cast with no lookup. A root that is not a LinearLayout throws ClassCastException here
      // rather than the missing-view error.
      LinearLayout playerAdapterCell = (LinearLayout) rootView;

      id = R.id.player_adapter_created;
      AppCompatTextView playerAdapterCreated = ViewBindings.findChildViewById(rootView, id);
      if (playerAdapterCreated == null) {
        break missingId;
      }

      id = R.id.player_adapter_quality;
      AppCompatTextView playerAdapterQuality = ViewBindings.findChildViewById(rootView, id);
      if (playerAdapterQuality == null) {
        break missingId;
      }

      id = R.id.player_adapter_sd;
      AppCompatImageView playerAdapterSd = ViewBindings.findChildViewById(rootView, id);
      if (playerAdapterSd == null) {
        break missingId;
      }

      id = R.id.player_adapter_size;
      AppCompatTextView playerAdapterSize = ViewBindings.findChildViewById(rootView, id);
      if (playerAdapterSize == null) {
        break missingId;
      }

      id = R.id.player_adapter_time;
      AppCompatTextView playerAdapterTime = ViewBindings.findChildViewById(rootView, id);
      if (playerAdapterTime == null) {
        break missingId;
      }

      id = R.id.player_adapter_title;
      AppCompatTextView playerAdapterTitle = ViewBindings.findChildViewById(rootView, id);
      if (playerAdapterTitle == null) {
        break missingId;
      }

      // Reached only when all seven lookups found a view.
      return new PlayerAdapterBinding((LinearLayout) rootView, playerAdapterButtonAccessory,
          playerAdapterCell, playerAdapterCreated, playerAdapterQuality, playerAdapterSd,
          playerAdapterSize, playerAdapterTime, playerAdapterTitle);
    }
    // Turns the numeric ID left by the failed lookup into its resource name, so the message names
    // the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
