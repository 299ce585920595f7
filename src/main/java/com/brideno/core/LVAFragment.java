package com.brideno.core;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

/**
 * Base class of the tabs that the pager shows.
 */
public class LVAFragment extends Fragment {

	/**
	 * The tabs draw on the window's background. A tab shown anywhere but as a page of the pager
	 * (inside another tab by addFragmentToCurrentFragment, or over the pager from the overflow
	 * tab) takes that background and the taps, so it covers what lies beneath it.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (view.getParent() != LVATabUtilities.viewPager) {
			if (view.getBackground() == null) {
				view.setBackground(getActivity().getWindow().getDecorView().getBackground().getConstantState().newDrawable());
			}
			view.setClickable(true);
		}
	}
}
