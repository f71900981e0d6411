/*
 * Rotates a view in depth about its centre by an angle interpolated from fromDegrees to toDegrees.
 * initialize must run before applyTransformation, because it creates the Camera and takes the
 * centre from the view's size.
 */
package com.bellemex.internal.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view in depth about its horizontal (X) or vertical (Y) centre line.
 */
public class Rotate3dAnimation extends Animation {
	public enum ReferenceAxis {
		XDirection, YDirection
	}

	private final float fromDegrees;
	private final float toDegrees;
	private final ReferenceAxis axis;
	private Camera camera;
	private float centerX;
	private float centerY;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, ReferenceAxis axis) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.axis = axis;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
		centerX = width / 2f;
		centerY = height / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// For example, going from 90 to 0 at interpolatedTime 0.25 gives 90 - 22.5 = 67.5 degrees.
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		camera.save();
		if (axis == ReferenceAxis.XDirection) {
			camera.rotateX(degrees);
		} else {
			camera.rotateY(degrees);
		}
		camera.getMatrix(matrix);
		camera.restore();
		// Moves the centre to the origin before the camera rotation and back after it, so the turn
		// pivots on the centre rather than the top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
