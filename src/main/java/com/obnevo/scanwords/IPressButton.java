/*
 * Callback for a pressed item, given its index and a grid.
 */
package com.obnevo.scanwords;

public interface IPressButton {
	public void itemPressed(int item, ScanWordGrid grid);
}
