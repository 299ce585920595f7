package com.brideno.DanceFloorGame;

import android.app.Fragment;

/**
 * SecondaryScreen's clips: plays the chosen clip.
 */
public class LVAClipsTab extends Fragment {

}
