/*
 * Gives typed access to the root LinearLayout of the news layout: inflate builds the view tree,
 * then bind casts the root and keeps it in a final field.
 */
package com.talberen.maak;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class NewsBinding {
	public final LinearLayout rootView;

	private NewsBinding(LinearLayout rootView) {
		this.rootView = rootView;
	}

	public LinearLayout getRoot() {
		return rootView;
	}

	public static NewsBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static NewsBinding inflate(LayoutInflater inflater, ViewGroup container, boolean attachToParent) {
		// Passing false still lets the container supply layout params; with attachToParent true
		// the container must not be null.
		View root = inflater.inflate(R.layout.news, container, false);
		if (attachToParent) container.addView(root);
		return bind(root);
	}

	public static NewsBinding bind(View root) {
		// A root that is not a LinearLayout makes this cast throw ClassCastException.
		LinearLayout rootView = (LinearLayout) root;
		return new NewsBinding(rootView);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T findChildViewById(View rootView, int id) {
		// Only a ViewGroup has children to search; any other view yields null.
		if (rootView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
				View foundView = ((ViewGroup) rootView).getChildAt(i).findViewById(id);
				if (foundView != null) return (T) foundView;
			}
		}
		return null;
	}
}
