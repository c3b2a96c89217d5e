/*
 * Spin callback taking type, amount and vector, with UNIT_SCROLL and BLOCK_SCROLL constants.
 */
package net.melvorix.kagetaka.java2;

public interface WheelListener {
	int UNIT_SCROLL = 0;
	int BLOCK_SCROLL = 1;

	void spin(int type, int amount, int vector);
}
