/*
 * Wraps the main screen layout. inflate builds the view tree from activity_main and hands its root
 * to bind, which looks up nine required descendant views by id. The private constructor then
 * stores them in final fields next to the CoordinatorLayout root. A caller gets either a fully
 * populated binding or an exception, so every public field is non-null once an instance exists.
 */
package com.brasara.android.pcmrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.brasara.android.pcmrecorder.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot(). bind casts the view it receives to
   * CoordinatorLayout, so the top element of activity_main must be that type.
   */
  @NonNull
  private final CoordinatorLayout rootView;
  /**
   * 再生スピード設定ボタン
   */
  @NonNull
  public final AppCompatImageButton mainActivityButtonPlaySpeed;
  /**
   * リピート設定
   */
  @NonNull
  public final AppCompatImageButton mainActivityButtonPlayLoop;
  /**
   * ソート設定
   */
  @NonNull
  public final AppCompatImageButton mainActivityButtonSort;
  /**
   * 設定ボタン
   */
  @NonNull
  public final AppCompatImageButton mainActivityButtonSettings;
  /**
   * ツールバー
   */
  @NonNull
  public final Toolbar mainActivityToolbar;
  /**
   * プレイヤーメニュー
   */
  @NonNull
  public final LinearLayout mainActivityPlayerMenu;
  /**
   * 広告レイアウト
   */
  @NonNull
  public final LinearLayoutCompat mainLayoutAd;
  /**
   * タブレイアウト
   */
  @NonNull
  public final TabLayout tabs;
  /**
   * ViewPager
   */
  @NonNull
  public final ViewPager viewPager;

  /**
   * Parameters run in alphabetical order of field name, not in the order the fields are declared.
   * Four of them share the type AppCompatImageButton, so swapping two arguments still compiles but
   * stores the wrong button in a field.
   */
  private ActivityMainBinding(
      @NonNull CoordinatorLayout rootView,
      @NonNull AppCompatImageButton mainActivityButtonPlayLoop,
      @NonNull AppCompatImageButton mainActivityButtonPlaySpeed,
      @NonNull AppCompatImageButton mainActivityButtonSettings,
      @NonNull AppCompatImageButton mainActivityButtonSort,
      @NonNull LinearLayout mainActivityPlayerMenu,
      @NonNull Toolbar mainActivityToolbar,
      @NonNull LinearLayoutCompat mainLayoutAd,
      @NonNull TabLayout tabs,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.mainActivityButtonPlayLoop = mainActivityButtonPlayLoop;
    this.mainActivityButtonPlaySpeed = mainActivityButtonPlaySpeed;
    this.mainActivityButtonSettings = mainActivityButtonSettings;
    this.mainActivityButtonSort = mainActivityButtonSort;
    this.mainActivityPlayerMenu = mainActivityPlayerMenu;
    this.mainActivityToolbar = mainActivityToolbar;
    this.mainLayoutAd = mainLayoutAd;
    this.tabs = tabs;
    this.viewPager = viewPager;
  }

  /**
   * Narrows the ViewBinding return type to CoordinatorLayout so callers need no cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater has no container to build LayoutParams from, so the root's
   * layout_width and layout_height attributes are dropped until some container adds it.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. With attachToRoot true it would return the parent
    // rather than the layout's own root, and bind would then search and cast the wrong view. The
    // parent is passed only so the root gets matching LayoutParams.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step writes its id into id before searching, so a break leaves id naming the first
    // required view not found. Views are checked in the order below. For example, a layout lacking
    // both main_activity_toolbar and tabs reports the toolbar.
    missingId: {
      id = R.id.main_activity_button_play_loop;
      // findChildViewById searches the descendants of rootView and returns null when none carries
      // the id.
      AppCompatImageButton mainActivityButtonPlayLoop = ViewBindings.findChildViewById(rootView, id);
      if (mainActivityButtonPlayLoop == null) {
        break missingId;
      }

      id = R.id.main_activity_button_play_speed;
      AppCompatImageButton mainActivityButtonPlaySpeed = ViewBindings.findChildViewById(rootView, id);
      if (mainActivityButtonPlaySpeed == null) {
        break missingId;
      }

      id = R.id.main_activity_button_settings;
      AppCompatImageButton mainActivityButtonSettings = ViewBindings.findChildViewById(rootView, id);
      if (mainActivityButtonSettings == null) {
        break missingId;
      }

      id = R.id.main_activity_button_sort;
      AppCompatImageButton mainActivityButtonSort = ViewBindings.findChildViewById(rootView, id);
      if (mainActivityButtonSort == null) {
        break missingId;
      }

      id = R.id.main_activity_player_menu;
      LinearLayout mainActivityPlayerMenu = ViewBindings.findChildViewById(rootView, id);
      if (mainActivityPlayerMenu == null) {
        break missingId;
      }

      id = R.id.main_activity_toolbar;
      Toolbar mainActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mainActivityToolbar == null) {
        break missingId;
      }

      id = R.id.main_layout_ad;
      LinearLayoutCompat mainLayoutAd = ViewBindings.findChildViewById(rootView, id);
      if (mainLayoutAd == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed. The cast throws ClassCastException if the
      // view given to bind is not a CoordinatorLayout.
      return new ActivityMainBinding((CoordinatorLayout) rootView, mainActivityButtonPlayLoop,
          mainActivityButtonPlaySpeed, mainActivityButtonSettings, mainActivityButtonSort,
          mainActivityPlayerMenu, mainActivityToolbar, mainLayoutAd, tabs, viewPager);
    }
    // getResourceName turns the numeric id into its full resource name, so the message ends in
    // something like id/main_layout_ad rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view fails here instead of being returned as null, which keeps the @NonNull
    // promise on bind and on every field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
