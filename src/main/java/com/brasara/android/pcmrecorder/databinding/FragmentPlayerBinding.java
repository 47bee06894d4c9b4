/*
 * Wraps the player screen layout. inflate builds fragment_player and bind resolves thirteen
 * required descendants by id. The private constructor stores them with the LinearLayoutCompat
 * root: buttons, time labels, seek bar, list and progress views. Either every public field is set
 * or bind throws, so code holding a binding needs no null checks on its fields.
 */
package com.brasara.android.pcmrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brasara.android.pcmrecorder.R;

public final class FragmentPlayerBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot(). bind casts its argument to LinearLayoutCompat, so
   * fragment_player must use that as its top element.
   */
  @NonNull
  private final LinearLayoutCompat rootView;

  /**
   * 戻るボタン
   */
  @NonNull
  public final AppCompatButton playerButtonBack1;

  /**
   * 戻るボタン
   */
  @NonNull
  public final AppCompatButton playerButtonBack2;

  /**
   * 送るボタン
   */
  @NonNull
  public final AppCompatButton playerButtonNext1;

  /**
   * 送るボタン
   */
  @NonNull
  public final AppCompatButton playerButtonNext2;

  /**
   * メディア 停止・再生
   */
  @NonNull
  public final AppCompatImageButton playerButtonPlay;

  /**
   * 経過時間ラベル
   */
  @NonNull
  public final AppCompatTextView playerLabelCurrent;

  /**
   * 総時間ラベル
   */
  @NonNull
  public final AppCompatTextView playerLabelDuration;

  /**
   * プログレスレイアウト
   */
  @NonNull
  public final LinearLayout playerLayoutProgressMessage;

  /**
   * データ更新中 ロード中
   */
  @NonNull
  public final LinearLayout playerProgressLoading;

  /**
   * プログレスバー
   */
  @NonNull
  public final ProgressBar playerProgressMessage;

  /**
   * RecyclerView
   */
  @NonNull
  public final RecyclerView playerRecyclerView;

  /**
   * シークバー
   */
  @NonNull
  public final AppCompatSeekBar playerSeekBar;

  /**
   * プログレスメッセージ
   */
  @NonNull
  public final AppCompatTextView playerTextProgressMessage;

  /**
   * Parameter order is alphabetical by field name. Several neighbours share a type: four
   * AppCompatButton, two AppCompatTextView labels and two LinearLayout. Swapping two such
   * arguments still compiles but puts the wrong view in a field.
   */
  private FragmentPlayerBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull AppCompatButton playerButtonBack1, @NonNull AppCompatButton playerButtonBack2,
      @NonNull AppCompatButton playerButtonNext1, @NonNull AppCompatButton playerButtonNext2,
      @NonNull AppCompatImageButton playerButtonPlay,
      @NonNull AppCompatTextView playerLabelCurrent,
      @NonNull AppCompatTextView playerLabelDuration,
      @NonNull LinearLayout playerLayoutProgressMessage,
      @NonNull LinearLayout playerProgressLoading, @NonNull ProgressBar playerProgressMessage,
      @NonNull RecyclerView playerRecyclerView, @NonNull AppCompatSeekBar playerSeekBar,
      @NonNull AppCompatTextView playerTextProgressMessage) {
    this.rootView = rootView;
    this.playerButtonBack1 = playerButtonBack1;
    this.playerButtonBack2 = playerButtonBack2;
    this.playerButtonNext1 = playerButtonNext1;
    this.playerButtonNext2 = playerButtonNext2;
    this.playerButtonPlay = playerButtonPlay;
    this.playerLabelCurrent = playerLabelCurrent;
    this.playerLabelDuration = playerLabelDuration;
    this.playerLayoutProgressMessage = playerLayoutProgressMessage;
    this.playerProgressLoading = playerProgressLoading;
    this.playerProgressMessage = playerProgressMessage;
    this.playerRecyclerView = playerRecyclerView;
    this.playerSeekBar = playerSeekBar;
    this.playerTextProgressMessage = playerTextProgressMessage;
  }

  /**
   * Narrows the return type to LinearLayoutCompat, the same object bind was given.
   */
  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root's layout_ attributes get no LayoutParams. This form suits callers
    // that attach the view themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so root is the layout's top view and not the parent. The
    // parent, if any, only supplies LayoutParams for it.
    View root = inflater.inflate(R.layout.fragment_player, parent, false);
    // parent must be non-null when attachToParent is true, otherwise addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each search, so after a break it names the first missing view in the order
    // checked below. For example, if both player_seek_bar and player_button_play are absent,
    // player_button_play is reported.
    missingId: {
      id = R.id.player_button_back1;
      // findChildViewById returns null when no descendant of rootView has the id, which sends
      // control out of the block.
      AppCompatButton playerButtonBack1 = ViewBindings.findChildViewById(rootView, id);
      if (playerButtonBack1 == null) {
        break missingId;
      }

      id = R.id.player_button_back2;
      AppCompatButton playerButtonBack2 = ViewBindings.findChildViewById(rootView, id);
      if (playerButtonBack2 == null) {
        break missingId;
      }

      id = R.id.player_button_next1;
      AppCompatButton playerButtonNext1 = ViewBindings.findChildViewById(rootView, id);
      if (playerButtonNext1 == null) {
        break missingId;
      }

      id = R.id.player_button_next2;
      AppCompatButton playerButtonNext2 = ViewBindings.findChildViewById(rootView, id);
      if (playerButtonNext2 == null) {
        break missingId;
      }

      id = R.id.player_button_play;
      AppCompatImageButton playerButtonPlay = ViewBindings.findChildViewById(rootView, id);
      if (playerButtonPlay == null) {
        break missingId;
      }

      id = R.id.player_label_current;
      AppCompatTextView playerLabelCurrent = ViewBindings.findChildViewById(rootView, id);
      if (playerLabelCurrent == null) {
        break missingId;
      }

      id = R.id.player_label_duration;
      AppCompatTextView playerLabelDuration = ViewBindings.findChildViewById(rootView, id);
      if (playerLabelDuration == null) {
        break missingId;
      }

      id = R.id.player_layout_progress_message;
      // The lookup's generic return type is cast to LinearLayout on assignment. If the layout
      // declares this id on another view type, this line throws ClassCastException instead of
      // taking the missing-view path. The same holds for every typed lookup here.
      LinearLayout playerLayoutProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (playerLayoutProgressMessage == null) {
        break missingId;
      }

      id = R.id.player_progress_loading;
      LinearLayout playerProgressLoading = ViewBindings.findChildViewById(rootView, id);
      if (playerProgressLoading == null) {
        break missingId;
      }

      id = R.id.player_progress_message;
      ProgressBar playerProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (playerProgressMessage == null) {
        break missingId;
      }

      id = R.id.player_recycler_view;
      RecyclerView playerRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (playerRecyclerView == null) {
        break missingId;
      }

      id = R.id.player_seek_bar;
      AppCompatSeekBar playerSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (playerSeekBar == null) {
        break missingId;
      }

      id = R.id.player_text_progress_message;
      AppCompatTextView playerTextProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (playerTextProgressMessage == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups found a view. The root cast throws
      // ClassCastException if bind was given something other than a LinearLayoutCompat.
      return new FragmentPlayerBinding((LinearLayoutCompat) rootView, playerButtonBack1,
          playerButtonBack2, playerButtonNext1, playerButtonNext2, playerButtonPlay,
          playerLabelCurrent, playerLabelDuration, playerLayoutProgressMessage,
          playerProgressLoading, playerProgressMessage, playerRecyclerView, playerSeekBar,
          playerTextProgressMessage);
    }
    // Converts the recorded numeric id into its resource name so the error names the view, for
    // example ending in id/player_seek_bar.
    String missingId = rootView.getResources().getResourceName(id);
    // Signals the missing view with NullPointerException, keeping the @NonNull contract of bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
