package com.brideno.core;

import android.app.Fragment;

/**
 * SecondaryScreen's music list: plays and stops the chosen track.
 */
public class LVAMusicListTab extends Fragment {

}
