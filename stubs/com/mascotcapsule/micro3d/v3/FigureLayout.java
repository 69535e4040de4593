/*
 * Stands in for MascotCapsule Micro3D v3's FigureLayout (not in MicroEmulator): the view
 * transform, the screen centre and the projection (parallel or perspective) of a render call.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	AffineTrans trans = new AffineTrans();
	int centerX;
	int centerY;
	boolean perspective;
	int zNear;
	int zFar;
	int angle;
	int parallelWidth = 4096;
	int parallelHeight = 4096;

	public void setAffineTrans(AffineTrans trans) {
		this.trans = trans;
	}

	public void setCenter(int cx, int cy) {
		centerX = cx;
		centerY = cy;
	}

	public void setPerspective(int zNear, int zFar, int angle) {
		perspective = true;
		this.zNear = zNear;
		this.zFar = zFar;
		this.angle = angle;
	}

	public void setParallelSize(int w, int h) {
		perspective = false;
		parallelWidth = w;
		parallelHeight = h;
	}
}
