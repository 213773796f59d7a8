/*
 * Caches a row's child views in a SparseArray stored in the row's tag, so repeated lookups by the
 * same id skip findViewById; findView is called statically, and the tag must hold nothing but that
 * array or the cast fails.
 */
package com.sollator.zqxy.adapter;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FindViewHolder extends RecyclerView.ViewHolder {

	protected FindViewHolder() {
		super(null);
	}

	/**
	 * 在 view 的 tag 中缓存子 View，避免重复 findViewById
	 */
	public static <T> T findView(View view, int resId) {
		SparseArray<View> holder = (SparseArray<View>) view.getTag();
		if (holder == null) {
			holder = new SparseArray<View>();
			view.setTag(holder);
		}
		View ret = holder.get(resId);
		if (ret == null) {
			ret = view.findViewById(resId);
			holder.put(resId, ret);
		}
		return (T) ret;
	}
}
