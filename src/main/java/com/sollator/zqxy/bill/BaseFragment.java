/*
 * Base fragment that creates a tips dialog and opens the adminInfo preferences in onCreate, then
 * in onCreateView inflates the subclass layout and calls initViews. Subclasses supply the layout
 * through getLayoutId and find their views in initViews, which runs after rootView is set.
 */
package com.sollator.zqxy.bill;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.sollator.zqxy.databean.UserInfo;
import com.sollator.zqxy.widget.LoadingDialog;
import com.sollator.zqxy.widget.TipsDialog;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment {
	protected TipsDialog loadingHelper;
	protected SharedPreferences prefs;
	protected UserInfo userInfo;
	protected View rootView;
	private LoadingDialog loadingDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadingHelper = TipsDialog.create(getActivity());
		prefs = getActivity().getSharedPreferences("adminInfo",
				Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView must be assigned before initViews, because subclasses look up their views in
		// it.
		rootView = inflater.inflate(getLayoutId(), container, false);
		initViews();
		return rootView;
	}

	/**
	 * Returns no layout by default; a subclass has to override it, since onCreateView inflates
	 * whatever id comes back.
	 */
	protected int getLayoutId() {
		return 0;
	}

	protected void initViews() {

	}

	/** Ends whichever of pull-to-refresh and load-more is running on the layout. */
	protected static void finishRefreshing(SmartRefreshLayout layout) {
		if (layout != null) {
			if (layout.isRefreshing())
				layout.finishRefresh();
			if (layout.isLoading())
				layout.finishLoadmore();
		}
	}

	@Override
	public void onDestroy() {
		this.dismissLoadingDialog();
		super.onDestroy();
	}

	protected void dismissLoadingDialog() {
		// Skips dismissal when the fragment has no activity or the activity is finishing;
		// otherwise a showing dialog is dismissed and the reference cleared, so a second call does
		// nothing.
		if (this.getActivity() == null || this.getActivity().isFinishing()) {
			return;
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
