/*
 * Callback for wheel spins, which passes a scroll type (UNIT_SCROLL or BLOCK_SCROLL), a rotation
 * and an amount.
 */
package net.melvorix.kagetaka.addin.java2;

/**
 * ホイールリスナー。
 */
public interface WheelListener {
    public static int UNIT_SCROLL = 0;
    public static int BLOCK_SCROLL = 1;

    public void spin(int type, int rotation, int amount);
}
