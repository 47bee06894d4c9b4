/*
 * Wraps the recorder screen layout. inflate builds fragment_recorder and bind resolves nine
 * required descendants by id, then the private constructor stores them with the root. The root
 * appears twice, as the private rootView behind getRoot() and as the public recorderLayoutBase,
 * and both hold the same LinearLayoutCompat instance. bind returns a binding with every field set
 * or throws NullPointerException naming the first missing id.
 */
package com.brasara.android.pcmrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brasara.android.pcmrecorder.R;

public final class FragmentRecorderBinding implements ViewBinding {
  /**
   * Returned by getRoot(), and the same object as recorderLayoutBase.
   */
  @NonNull
  private final LinearLayoutCompat rootView;

  /**
   * 録音開始
   */
  @NonNull
  public final AppCompatImageButton recorderBtnRec;

  /**
   * 停止
   */
  @NonNull
  public final AppCompatImageButton recorderBtnStop;

  /**
   * 経過時間ラベル
   */
  @NonNull
  public final AppCompatTextView recorderDuration;

  /**
   * Found under the root by id recorder_label_free_space; bind throws if it is absent.
   */
  @NonNull
  public final AppCompatTextView recorderLabelFreeSpace;

  /**
   * Found under the root by id recorder_label_quality; required like every other field.
   */
  @NonNull
  public final AppCompatTextView recorderLabelQuality;

  /**
   * ルートビュー自身
   */
  @NonNull
  public final LinearLayoutCompat recorderLayoutBase;

  /**
   * Found by id recorder_layout_liquid among the root's descendants. It is a different view from
   * recorderLayoutBase, which is the root itself.
   */
  @NonNull
  public final LinearLayoutCompat recorderLayoutLiquid;

  /**
   * 最大時間ラベル
   */
  @NonNull
  public final AppCompatTextView recorderMaxTime;

  /**
   * プログレス 録音中
   */
  @NonNull
  public final ProgressBar recorderProgressRecording;

  /**
   * プログレス 音量
   */
  @NonNull
  public final ProgressBar recorderProgressVolume;

  /**
   * Parameters follow alphabetical field order. Four AppCompatTextView, two AppCompatImageButton,
   * two LinearLayoutCompat and two ProgressBar parameters share types, so a swap compiles
   * silently.
   */
  private FragmentRecorderBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull AppCompatImageButton recorderBtnRec,
      @NonNull AppCompatImageButton recorderBtnStop,
      @NonNull AppCompatTextView recorderDuration,
      @NonNull AppCompatTextView recorderLabelFreeSpace,
      @NonNull AppCompatTextView recorderLabelQuality,
      @NonNull LinearLayoutCompat recorderLayoutBase,
      @NonNull LinearLayoutCompat recorderLayoutLiquid,
      @NonNull AppCompatTextView recorderMaxTime,
      @NonNull ProgressBar recorderProgressRecording,
      @NonNull ProgressBar recorderProgressVolume) {
    this.rootView = rootView;
    this.recorderBtnRec = recorderBtnRec;
    this.recorderBtnStop = recorderBtnStop;
    this.recorderDuration = recorderDuration;
    this.recorderLabelFreeSpace = recorderLabelFreeSpace;
    this.recorderLabelQuality = recorderLabelQuality;
    this.recorderLayoutBase = recorderLayoutBase;
    this.recorderLayoutLiquid = recorderLayoutLiquid;
    this.recorderMaxTime = recorderMaxTime;
    this.recorderProgressRecording = recorderProgressRecording;
    this.recorderProgressVolume = recorderProgressVolume;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecorderBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout_ attributes produce no LayoutParams until some
    // container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecorderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches through the inflater, so root is the layout's top view, which bind needs for
    // its cast and search. The parent only supplies LayoutParams.
    View root = inflater.inflate(R.layout.fragment_recorder, parent, false);
    // A null parent with attachToParent true makes addView throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecorderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its id first, so leaving the block leaves id naming the first view not
    // found, in the order listed below.
    missingId: {
      id = R.id.recorder_btn_rec;
      AppCompatImageButton recorderBtnRec = ViewBindings.findChildViewById(rootView, id);
      if (recorderBtnRec == null) {
        break missingId;
      }

      id = R.id.recorder_btn_stop;
      AppCompatImageButton recorderBtnStop = ViewBindings.findChildViewById(rootView, id);
      if (recorderBtnStop == null) {
        break missingId;
      }

      id = R.id.recorder_duration;
      AppCompatTextView recorderDuration = ViewBindings.findChildViewById(rootView, id);
      if (recorderDuration == null) {
        break missingId;
      }

      id = R.id.recorder_label_free_space;
      AppCompatTextView recorderLabelFreeSpace = ViewBindings.findChildViewById(rootView, id);
      if (recorderLabelFreeSpace == null) {
        break missingId;
      }

      id = R.id.recorder_label_quality;
      AppCompatTextView recorderLabelQuality = ViewBindings.findChildViewById(rootView, id);
      if (recorderLabelQuality == null) {
        break missingId;
      }

      // The root is taken directly instead of searched for, because the child lookup matches only
      // descendants and would miss the root's own id. This cast runs after the first five lookups.
      // A root of another type therefore throws ClassCastException here, unless one of those five
      // views was already missing.
      LinearLayoutCompat recorderLayoutBase = (LinearLayoutCompat) rootView;

      id = R.id.recorder_layout_liquid;
      // Like every lookup, this returns null when no descendant has the id, and the generic result
      // throws ClassCastException if the view found is not a LinearLayoutCompat.
      LinearLayoutCompat recorderLayoutLiquid = ViewBindings.findChildViewById(rootView, id);
      if (recorderLayoutLiquid == null) {
        break missingId;
      }

      id = R.id.recorder_max_time;
      AppCompatTextView recorderMaxTime = ViewBindings.findChildViewById(rootView, id);
      if (recorderMaxTime == null) {
        break missingId;
      }

      id = R.id.recorder_progress_recording;
      ProgressBar recorderProgressRecording = ViewBindings.findChildViewById(rootView, id);
      if (recorderProgressRecording == null) {
        break missingId;
      }

      id = R.id.recorder_progress_volume;
      ProgressBar recorderProgressVolume = ViewBindings.findChildViewById(rootView, id);
      if (recorderProgressVolume == null) {
        break missingId;
      }

      // rootView is cast again here, so the rootView field and recorderLayoutBase end up as the
      // same instance.
      return new FragmentRecorderBinding((LinearLayoutCompat) rootView, recorderBtnRec,
          recorderBtnStop, recorderDuration, recorderLabelFreeSpace, recorderLabelQuality,
          recorderLayoutBase, recorderLayoutLiquid, recorderMaxTime, recorderProgressRecording,
          recorderProgressVolume);
    }
    // Turns the last id tried into its resource name, for example ending in id/recorder_max_time,
    // for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
