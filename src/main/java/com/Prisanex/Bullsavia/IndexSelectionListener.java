/*
 * Callback through which a grid reports the position of the cell that was tapped.
 */
package com.Prisanex.Bullsavia;

/**
 * Told which grid position was tapped.
 */
public interface IndexSelectionListener {
    void onSelect(int position);
}
