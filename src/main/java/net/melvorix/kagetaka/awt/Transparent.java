/*
 * Provides COLOR, read once from a serialized Color in the binary resource awt.color.transparent.
 * On any failure the error is printed to Debug.err and a white Transparent instance is used
 * instead, so COLOR is never null.
 */
package net.melvorix.kagetaka.awt;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.Resource;

/**
 * 透明色を表す。
 */
public final class Transparent extends Color {

	/* 透明色 */
	public static final Color COLOR;

	static {

		Color color = null;

		try {
			ObjectInputStream ois = new ObjectInputStream(
					new ByteArrayInputStream(Resource
							.getBinaryResource("awt.color.transparent")));
			color = (Color) ois.readObject();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace(Debug.err);
		}
		if (color == null) {
			color = new Transparent();
		}
		COLOR = color;
	}

	/**
	 * コンストラクタ
	 */
	private Transparent() {
		/* White を割り当てる。 */
		super(0xFF, 0xFF, 0xFF);
	}
}
