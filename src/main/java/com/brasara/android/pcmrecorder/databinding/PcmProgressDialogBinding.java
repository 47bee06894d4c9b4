/*
 * Binds the pcm_progress_dialog layout, a ConstraintLayout holding a progress bar and a message
 * text. inflate builds the tree and bind looks up both views by id, returning the wrapper or
 * throwing if either is absent.
 */
package com.brasara.android.pcmrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brasara.android.pcmrecorder.R;

public final class PcmProgressDialogBinding implements ViewBinding {
  /**
   * Returned by getRoot(). bind casts its argument to ConstraintLayout, so the layout's top
   * element must be that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * プログレスバー
   */
  @NonNull
  public final ProgressBar pcmProgress;

  /**
   * プログレスメッセージ
   */
  @NonNull
  public final AppCompatTextView pcmProgressMessage;

  /**
   * The two views have unrelated types, so the compiler rejects swapped arguments.
   */
  private PcmProgressDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar pcmProgress, @NonNull AppCompatTextView pcmProgressMessage) {
    this.rootView = rootView;
    this.pcmProgress = pcmProgress;
    this.pcmProgressMessage = pcmProgressMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PcmProgressDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PcmProgressDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so root is the layout's top view, not the parent. Any attaching
    // happens by hand just below, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.pcm_progress_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PcmProgressDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // pcm_progress is checked before pcm_progress_message, so when both are missing the exception
    // names pcm_progress.
    missingId: {
      id = R.id.pcm_progress;
      ProgressBar pcmProgress = ViewBindings.findChildViewById(rootView, id);
      if (pcmProgress == null) {
        break missingId;
      }

      id = R.id.pcm_progress_message;
      AppCompatTextView pcmProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (pcmProgressMessage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind was given a view that is not a
      // ConstraintLayout.
      return new PcmProgressDialogBinding((ConstraintLayout) rootView, pcmProgress,
          pcmProgressMessage);
    }
    // Converts the numeric id left by the failed lookup into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
