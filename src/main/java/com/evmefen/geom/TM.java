package com.evmefen.geom;

import java.text.NumberFormat;

/**
 * A simple 2D transform matrix (3x2) with methods to 
 * <ul>
 * <li>combine two matrices
 * <li>transform a (sequence of) pair(s) of coordinates
 * <li>compute a matrix yielding an affine transform 
 * to a given rectangular area starting from three points coordinate (bottom-left, bottom-right, top-left)
 * <li>decompose a transform matrix into its building entries (ie. translate, scale, rotate, skewX)
 * <li>serialise a matrix into a string
 * <li>compute the serialisation of transforms in SVG syntax from a matrix
 * </ul>
 */

public class TM {

	/**
	 * Entries in SVG order a b c d e f: x' = a*x + c*y + e, y' = b*x + d*y + f.
	 */
	private double[] m;
	
	/**
	 * Constructor. Build a matrix with the corresponding 6 entries.
	 */
	
	public TM(double[] m) {
		if (m != null )
			this.m = new double[]{ m[0], m[1], m[2], m[3], m[4], m[5] };
	}
	
	/**
	 * Constructor. Build a identity matrix.
	 */
	
	public TM() {
		m = new double[]{ 1,0, 0,1, 0,0 };
	}
	
	/**
	 * Set the six matrix entries.
	 */
	
	public TM matrix(double a, double b, double c, double d, double e, double f) {
		m[0] = a;
		m[1] = b;
		m[2] = c;
		m[3] = d;
		m[4] = e;
		m[5] = f;
		return this;
	}
	
	public TM matrix(double[] a) {
		m[0] = a[0];
		m[1] = a[1];
		m[2] = a[2];
		m[3] = a[3];
		m[4] = a[4];
		m[5] = a[5];
		return this;
	}
	
	/**
	 * Returns the backing array itself, so writes to it change this matrix.
	 */
	public double[] getMatrix() {
		return m;
	}
	
	public void getMatrix(double[] r) {
		if (r!= null && r.length > 5)
			System.arraycopy(m, 0, r, 0, m.length);
	}
	
	public TM translate(double x, double y) {
		// Each operation right-multiplies, so it acts on points before the existing transform, as
		// in an SVG transform list.
		m[4] = m[0]*x + m[2]*y + m[4];
		m[5] = m[1]*x + m[3]*y + m[5];
		return this;
	}
	
	public TM scale(double x, double y) {
		m[0] = m[0]*x;
		m[1] = m[1]*x;
		m[2] = m[2]*y;
		m[3] = m[3]*y;
		return this;
	}

	public TM rotate(double angle) {
		// Angle is in degrees. The temporaries keep the old m[0] and m[1], which the m2 and m3
		// terms still need.
		double r = Math.PI*angle/180.0;
		double s = Math.sin(r);
		double c = Math.cos(r);
		double m0 = m[0]*c + m[2]*s;
		double m1 = m[1]*c + m[3]*s;
		double m2 = m[0]*-s + m[2]*c;
		double m3 = m[1]*-s + m[3]*c;
		m[0] = m0;
		m[1] = m1;
		m[2] = m2;
		m[3] = m3;
		return this;
	}
	
	public TM skewX(double angle) throws Exception {
		// Reduces the angle to [-180, 180]; within 1 degree of 90 the tangent grows without bound.
		double a = Math.IEEEremainder(angle, 360.0);
		if (Math.abs(a - 90.0) < 1.0 || Math.abs(a - 270.0) < 1.0)
			throw new Exception("invalid angle");
		double t = Math.tan(Math.PI*a/180.0);
		m[2] = m[0]*t + m[2];
		m[3] = m[1]*t + m[3];
		return this;
	}
	
	public TM skewY(double angle) throws Exception {
		double a = Math.IEEEremainder(angle, 360.0);
		if (Math.abs(a - 90.0) < 1.0 || Math.abs(a - 270.0) < 1.0)
			throw new Exception("invalid angle");
		double t = Math.tan(Math.PI*a/180.0);
		m[0] = m[0] + m[2]*t;
		m[1] = m[1] + m[3]*t;
		return this;
	}

	/**
	 * Combine a source matrix with the instance matrix.
	 */
	
	public void combine(TM tm) {
		// this = this * tm, so tm is applied to points first.
		double m0 = m[0]*tm.m[0] + m[2]*tm.m[1];
		double m1 = m[1]*tm.m[0] + m[3]*tm.m[1];
		double m2 = m[0]*tm.m[2] + m[2]*tm.m[3];
		double m3 = m[1]*tm.m[2] + m[3]*tm.m[3];
		double m4 = m[0]*tm.m[4] + m[2]*tm.m[5] + m[4];
		double m5 = m[1]*tm.m[4] + m[3]*tm.m[5] + m[5];
		m[0] = m0;
		m[1] = m1;
		m[2] = m2;
		m[3] = m3;
		m[4] = m4;
		m[5] = m5;
	}
	
	/**
	 * Compute invert matrix. Return a 6 element array.
	 */
	
	public double[] invert() throws Exception {
		// Only a determinant of exactly zero or the smallest subnormal is rejected; nearly
		// singular matrices pass and give very large entries.
		double det = m[0]*m[3] - m[1]*m[2];
		if (Math.abs(det) <= Double.MIN_VALUE)
			throw new Exception("not invertible, det = " + det);
		return new double[]{
				m[3]/det,
				-m[1]/det,
				-m[2]/det,
				m[0]/det,
				(m[2]*m[5] - m[3]*m[4])/det,
				(m[1]*m[4] - m[0]*m[5])/det
			};
	}
	
	/**
	 * Transform a sequnce of coordinate pairs (x, y) sorted interleaved as x, y.
	 */
	
	public void transform(double a[], int start, int pointCount) {
		// start indexes the array, not a pair; a needs start + 2*pointCount entries.
		int end = start + pointCount*2;	
		for (int i = start; i < end; i += 2 ) {
			// t holds the new x because the old a[i] is still needed for y.
			double t = m[0]*a[i] + m[2]*a[i+1] + m[4];
			a[i+1] = m[1]*a[i] + m[3]*a[i+1] + m[5];
			a[i] = t;
		}
	}
	
	/**
	 * Computer the transform matrix to fit the triangle passed 
	 * as array from bottom-left, bottom-right and top-left points
	 * to the rectangular area of width w and height h starting 
	 * from origin of the coordinates (0,0).
	 * The passed points are first transformed in place by this matrix.
	 */
	
	public double[] computeMatrixBack(double a[], double w, double h) throws Exception {
		// a must hold three points and is overwritten with their transformed values.
		transform(a, 0, 3);
		double dx2 = 0, dx3 = 0, dy2 = 0, dy3 = 0;
		double det = (dx2 = a[2] - a[0])*(dy3 = a[5] - a[1]) - (dx3 = a[4] - a[0])*(dy2 = a[3] - a[1]);
		if (Math.abs(det) <= Double.MIN_VALUE)
			throw new Exception("not invertible, det = " + det);
		double[] m = new double[6];
		// Maps P0 to (0,0), P1 to (w,0) and P2 to (0,h). Example: points (0,0),(2,0),(0,4) with
		// w=h=1 give det 8, m[0]=0.5 and m[3]=0.25.
		m[0] = w*dy3/det;
		m[2] = -w*dx3/det;
		m[4] = -m[0]*a[0] - m[2]*a[1];
		m[1] = -h*dy2/det;
		m[3] = h*dx2/det;
		m[5] = -m[1]*a[0] - m[3]*a[1];
		return m;
	}
	
	/**
	 * Same of the previous method but the transform is invert
	 * (ie. it yields a matrix to transform the rectangular to the triangle)
	 */
	
	public double[] computeMatrix(double a[], double w, double h) throws Exception {
		// Also overwrites a with the transformed points.
		double[] m = computeMatrixBack(a, w, h);
		return new TM(m).invert();
	}
	
	/**
	 * Given a generic matrix decompose it into a sequence of standard transformation
	 * and return a six elements array where:
	 * <ul>
	 * <li>0: x translation
	 * <li>1: y translation
	 * <li>2: rotation angle
	 * <li>3: sheared angle
	 * <li>4: scale x
	 * <li>5: scale y 
	 * </ul> 
	 */

	public static double[] decompose(double[] tm) throws Exception {
		// final result
		double[] m = new double[6];
		
		// throw an exception if the transformation is not invertible
		
		double det = 0;
		if (Math.abs(det = tm[0]*tm[3] - tm[1]*tm[2]) <= Double.MIN_VALUE)
			throw new Exception("not invertible, det = " + det);

		// get axes transform
		
		double a = tm[0];
		double b = tm[1];
		double c = tm[2];
		double d = tm[3];

		// Length of the first column is the x scale; det/s0 is the y scale.
		double s0 = Math.sqrt(a * a + b * b);
		double s3 = det / s0 ;
		double r0 = a / s0;
        // Equals b/s0, the sine of the rotation.
        double r1 = (a + b) / s0 - r0;
        // Projection of the second column onto the rotated x axis; equals tan(beta)*s3.
        double s2 = r0 * c + r1 * d;
        double alpha = Math.acos(r0) * 180.0 / Math.PI;
        // acos only gives 0..180, so the sine sets the sign.
        if (r1 < 0)
        	alpha = - alpha;
        double beta = Math.atan(s2 / s3) * 180.0 / Math.PI;
		// Result reads as translate, rotate, skewX, scale. Example: matrix(0,2,-3,0,0,0) gives
		// rotate 90, skew 0, scale 2 and 3.
		m[0] = tm[4];
		m[1] = tm[5];
		m[2] = alpha;
		m[3] = beta;
		m[4] = s0;
		m[5] = s3;
		
		return m;
	}
	
	/**
	 * Serialise the matrix.
	 */
	
	public static StringBuffer serialise(double[] m, StringBuffer sb) {
		sb.append("matrix(");
		sb.append(m[0]);
		for (int i = 1; i < m.length; i++) {
			sb.append(' ');
			sb.append(m[i]);
		}
		sb.append(')');
		return sb;
	}
	
	/**
	 * Serialise the matrix using SVG syntax. 
	 * From the decomposition of passed matrix only the
	 * transforms differing from the default are appended.
	 */

	public static StringBuffer serialiseAsSVG(double[] m, StringBuffer sb, NumberFormat nf) throws Exception { 
		// Spaces go only between entries appended here, not after existing buffer content. An
		// identity matrix appends nothing.
		int lstart = sb.length();
		// decompose matrix
		double[] dm = decompose(m);
		// transform x, y
		double x = dm[0];
		double y = dm[1];
		// The threshold matches the rounding: smaller values would print as 0 with 5 digits. This
		// also changes the caller's NumberFormat.
		if (Math.abs(x) > 5.0e-6 || Math.abs(y) > 5.0e-6) {
			nf.setMaximumFractionDigits(5);
			sb.append("translate(");
			sb.append(nf.format(x));
			sb.append(' ');
			sb.append(nf.format(y));
			sb.append(')');
		}
		// rotate
		x = dm[2];
		if (Math.abs(x) > 5.0e-5) {
			nf.setMaximumFractionDigits(4);
			if (sb.length() > lstart)
				sb.append(' ');
			sb.append("rotate(");
			sb.append(nf.format(x));
			sb.append(')');
		}
		// shear
		x = dm[3];
		if (Math.abs(x) > 5.0e-5) {
			nf.setMaximumFractionDigits(4);
			if (sb.length() > lstart)
				sb.append(' ');
			sb.append("skewX(");
			sb.append(nf.format(x));
			sb.append(')');
		}
		// scale
		x = dm[4];
		y = dm[5];
		// Compared exactly, so 0.9999999 still emits scale(...).
		if (x != 1.0 || y != 1.0) {
			nf.setMaximumFractionDigits(6);
			if (sb.length() > lstart)
				sb.append(' ');
			sb.append("scale(");
			sb.append(nf.format(x));
			sb.append(' ');
			sb.append(nf.format(y));
			sb.append(')');
		}
		return sb;
	}

}
