/*
 * Stands in for MascotCapsule Micro3D v3's Vector3D (not in MicroEmulator): a vector of three
 * fixed-point components.
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
	public int x;
	public int y;
	public int z;

	public Vector3D(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
