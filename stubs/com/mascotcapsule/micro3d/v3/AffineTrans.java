/*
 * Stands in for MascotCapsule Micro3D v3's AffineTrans (not in MicroEmulator): a 3x4 affine
 * matrix in fixed point (4096 = 1.0); angles are in 4096ths of a full turn.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;

	public AffineTrans() {
		setIdentity();
	}

	public void setIdentity() {
		set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
	}

	public void set(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13,
			int m20, int m21, int m22, int m23) {
		this.m00 = m00; this.m01 = m01; this.m02 = m02; this.m03 = m03;
		this.m10 = m10; this.m11 = m11; this.m12 = m12; this.m13 = m13;
		this.m20 = m20; this.m21 = m21; this.m22 = m22; this.m23 = m23;
	}

	// Sets this to a rotation about the X axis.
	public void rotationX(int r) {
		int c = cos(r), s = sin(r);
		set(4096, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0);
	}

	// Sets this to a rotation about the Y axis.
	public void rotationY(int r) {
		int c = cos(r), s = sin(r);
		set(c, 0, s, 0, 0, 4096, 0, 0, -s, 0, c, 0);
	}

	// this = this * a
	public void mul(AffineTrans a) {
		set(row(m00, m01, m02, a.m00, a.m10, a.m20), row(m00, m01, m02, a.m01, a.m11, a.m21),
				row(m00, m01, m02, a.m02, a.m12, a.m22), row(m00, m01, m02, a.m03, a.m13, a.m23) + m03,
				row(m10, m11, m12, a.m00, a.m10, a.m20), row(m10, m11, m12, a.m01, a.m11, a.m21),
				row(m10, m11, m12, a.m02, a.m12, a.m22), row(m10, m11, m12, a.m03, a.m13, a.m23) + m13,
				row(m20, m21, m22, a.m00, a.m10, a.m20), row(m20, m21, m22, a.m01, a.m11, a.m21),
				row(m20, m21, m22, a.m02, a.m12, a.m22), row(m20, m21, m22, a.m03, a.m13, a.m23) + m23);
	}

	/**
	 * Sets this to the view transform of a camera at position looking along look with the given
	 * up: the camera's right, up and backward axes become the rows, and position moves to the
	 * origin.
	 */
	public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
		double[] f = unit(look.x, look.y, look.z);
		double[] r = unit(f[1] * up.z - f[2] * up.y, f[2] * up.x - f[0] * up.z, f[0] * up.y - f[1] * up.x);
		double[] u = {r[1] * f[2] - r[2] * f[1], r[2] * f[0] - r[0] * f[2], r[0] * f[1] - r[1] * f[0]};
		set(fix(r[0]), fix(r[1]), fix(r[2]), 0, fix(u[0]), fix(u[1]), fix(u[2]), 0,
				fix(-f[0]), fix(-f[1]), fix(-f[2]), 0);
		m03 = -(m00 * position.x + m01 * position.y + m02 * position.z) / 4096;
		m13 = -(m10 * position.x + m11 * position.y + m12 * position.z) / 4096;
		m23 = -(m20 * position.x + m21 * position.y + m22 * position.z) / 4096;
	}

	private static int row(int a0, int a1, int a2, int b0, int b1, int b2) {
		return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2) >> 12);
	}

	private static double[] unit(double x, double y, double z) {
		double len = Math.sqrt(x * x + y * y + z * z);
		return new double[] {x / len, y / len, z / len};
	}

	private static int fix(double v) {
		return (int) Math.floor(v * 4096 + 0.5);
	}

	private static int cos(int r) {
		return fix(Math.cos(r * Math.PI / 2048));
	}

	private static int sin(int r) {
		return fix(Math.sin(r * Math.PI / 2048));
	}
}
