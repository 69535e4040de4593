/*
 * Stands in for MascotCapsule Micro3D v3's Light (not in MicroEmulator): directional and ambient
 * intensities (4096 = 1.0). The stand-in renderer shades flat, so the direction is not kept.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
	int dirIntensity;
	int ambIntensity;

	public Light(Vector3D direction, int dirIntensity, int ambIntensity) {
		this.dirIntensity = dirIntensity;
		this.ambIntensity = ambIntensity;
	}
}
