/*
 * Wraps the inflated standings layout and exposes its root, which must be a LinearLayout; both
 * inflate overloads end in bind.
 */
package com.talberen.maak;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class StandingsBinding {
  public final LinearLayout rootView;

  private StandingsBinding(final LinearLayout rootView) {
    this.rootView = rootView;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static StandingsBinding inflate(final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static StandingsBinding inflate(final LayoutInflater inflater, final ViewGroup parent,
      final boolean attachToParent) {
    // Inflates without attaching, so the parent only supplies layout params, then adds the view
    // itself when attachToParent is true.
    final View root = inflater.inflate(R.layout.standings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static StandingsBinding bind(final View rootView) {
    // A root of any other view type fails here with ClassCastException.
    final LinearLayout castRootView = (LinearLayout) rootView;
    return new StandingsBinding(castRootView);
  }

  @SuppressWarnings("unchecked")
  private static <T extends View> T findChildViewById(final View rootView, final int id) {
    if (rootView instanceof ViewGroup) {
      final ViewGroup viewGroup = (ViewGroup) rootView;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        final View view = viewGroup.getChildAt(i).findViewById(id);
        if (view != null) {
          return (T) view;
        }
      }
    }
    return null;
  }
}
