/*
 * Stands in for MascotCapsule Micro3D v3's Effect3D (not in MicroEmulator): the render call's
 * light. Shading, semi-transparency and the sphere map have no effect on the stand-in renderer.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	Light light;

	public Effect3D(Light light, int shading, boolean isEnableTrans, Texture tex) {
		this.light = light;
	}

	public void setLight(Light light) {
		this.light = light;
	}
}
