package com.brideno.core;

/**
 * DanceFloorGame's "ListView" tab: the list tab that masterproject builds as LVAGridAllTab for its
 * "List View" type.
 */
public class LVAListViewTab extends LVAGridAllTab {
}
