package com.evmefen.css;

/**
 * a color given by its red, green and blue components; as a Color, toRgb gives it
 * at a tint (a percentage of the color over white)
 */
public class RgbValue extends FunctionValue implements Color {
	int r, g, b;

	public RgbValue(int r, int g, int b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public RgbValue(byte[] rgb) {
		this(rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff);
	}

	public byte[] toRgb(int tint) {
		return new byte[] { tint(r, tint), tint(g, tint), tint(b, tint) };
	}

	private static byte tint(int c, int tint) {
		return (byte) (255 - ((255 - c) * tint + 50) / 100);
	}

	public StringBuffer serialise(StringBuffer sb) {
		sb.append('#');
		for (int c : new int[] { r, g, b }) {
			sb.append(Character.forDigit(c >> 4, 16));
			sb.append(Character.forDigit(c & 15, 16));
		}
		return sb;
	}
}
