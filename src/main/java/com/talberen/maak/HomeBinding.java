/*
 * Wraps the view tree inflated from the home layout, whose root must be a LinearLayout. Both
 * inflate overloads end in bind, and the constructor is private, so bind creates every instance.
 */
package com.talberen.maak;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class HomeBinding {
  @NonNull
  public final LinearLayout rootView;

  private HomeBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attach false returns the layout's own root instead of the parent, which is
    // what bind needs. The parent still supplies layout params, and attaching is done by hand
    // below.
    View root = inflater.inflate(R.layout.home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBinding bind(@NonNull View rootView) {
    return new HomeBinding((LinearLayout) rootView);
  }
  /**
   * Returns the first match in child order. The root itself is never tested, and a root that is
   * not a ViewGroup yields null.
   */
  private static <T extends View> T findChildViewById(View rootView, int id) {
    // Looks for the id inside each direct child's subtree.
    if (rootView instanceof ViewGroup) {
      ViewGroup parent = (ViewGroup) rootView;
      int size = parent.getChildCount();
      for (int index = 0; index < size; index++) {
        View view = parent.getChildAt(index).findViewById(id);
        if (view != null) {
          return (T) view;
        }
      }
    }
    return null;
  }
}
