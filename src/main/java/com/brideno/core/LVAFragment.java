package com.brideno.core;

import android.app.Fragment;

/**
 * Base class of the tabs that the pager shows.
 */
public class LVAFragment extends Fragment {
}
