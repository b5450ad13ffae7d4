package harmony.java.awt.geom;

/**
 * Stand-in for the affine transform of the device port of iText: the desktop iText 2.1.7 takes
 * java.awt.geom.AffineTransform, so this is that class under the port's name.
 */
public class AffineTransform extends java.awt.geom.AffineTransform
{
	public AffineTransform(float m00, float m10, float m01, float m11, float m02, float m12) {
		super(m00, m10, m01, m11, m02, m12);
	}
}
