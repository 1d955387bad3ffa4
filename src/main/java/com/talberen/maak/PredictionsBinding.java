/*
 * Gives typed access to the root LinearLayout of the predictions layout: inflate builds the view
 * tree and bind casts its root into a final field.
 */
package com.talberen.maak;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class PredictionsBinding {
	public final LinearLayout rootView;

	private PredictionsBinding(LinearLayout rootView) {
		this.rootView = rootView;
	}

	public LinearLayout getRoot() {
		return rootView;
	}

	public static PredictionsBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static PredictionsBinding inflate(LayoutInflater inflater, ViewGroup container, boolean attachToParent) {
		// Inflating unattached keeps the container's layout params; the manual addView needs a
		// non-null container when attachToParent is true.
		View root = inflater.inflate(R.layout.predictions, container, false);
		if (attachToParent) container.addView(root);
		return bind(root);
	}

	public static PredictionsBinding bind(View root) {
		// Throws ClassCastException if the layout root is not a LinearLayout.
		LinearLayout rootView = (LinearLayout) root;
		return new PredictionsBinding(rootView);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T findChildViewById(View rootView, int id) {
		// Returns null for a root that is not a ViewGroup, or when no child subtree contains the
		// id.
		if (rootView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
				View foundView = ((ViewGroup) rootView).getChildAt(i).findViewById(id);
				if (foundView != null) return (T) foundView;
			}
		}
		return null;
	}
}
