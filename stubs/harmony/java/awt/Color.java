package harmony.java.awt;

/**
 * Stand-in for the colour class of the device port of iText: the desktop iText 2.1.7 takes
 * java.awt.Color, so this is that class under the port's name.
 */
public class Color extends java.awt.Color
{
	public Color(int r, int g, int b, int a) {
		super(r, g, b, a);
	}
}
