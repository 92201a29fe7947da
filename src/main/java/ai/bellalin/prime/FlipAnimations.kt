/*
 * Builds the view animations used for banner transitions: a fade, and two 3D flips that turn the
 * view from 0 to 90 degrees about its centre, around either the horizontal or the vertical axis.
 * createAnimation picks one of these by AnimationType and returns null for any other type. Each
 * flip class creates its Camera in initialize, and Android calls initialize before
 * applyTransformation. On each frame, the camera's rotation is turned into the transformation
 * matrix.
 */
package ai.bellalin.prime

import ai.bellalin.prime.BannerAdController.AnimationType
import android.graphics.Camera
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.Transformation

internal class FlipAnimations {
    companion object {
        fun createAnimation(animationType: AnimationType, width: Float, height: Float): Animation? {
            return when (animationType) {
                // The fade goes from fully transparent to half opacity over one second. Because
                // fillAfter is false, the view goes back to its own alpha when the fade ends.
                AnimationType.ANIMATION_ALPHA -> AlphaAnimation(0F, 0.5F).apply {
                    duration = 1000
                    fillAfter = false
                    interpolator = DecelerateInterpolator()
                }

                // The pivot is the view's centre; for example, a 320 by 50 view pivots at (160,
                // 25). depthZ is 0, so the camera's z-translate is 0 whichever way reverse is set.
                AnimationType.ROTATE_HORIZONTAL_AXIS -> FlipXAnimation(
                    0f,
                    90f,
                    width / 2f,
                    height / 2f,
                    0f,
                    true
                ).apply {
                    duration = 500
                    fillAfter = false
                    interpolator = AccelerateInterpolator()
                }

                AnimationType.ROTATE_VERTICAL_AXIS -> FlipYAnimation(
                    0f,
                    90f,
                    width / 2f,
                    height / 2f,
                    0f,
                    true
                ).apply {
                    duration = 500
                    fillAfter = false
                    interpolator = AccelerateInterpolator()
                }
                else -> null
            }
        }
    }

    class FlipXAnimation(
        private val fromDegrees: Float, private val toDegrees: Float,
        private val centerX: Float, private val centerY: Float,
        private val depthZ: Float, private val reverse: Boolean,
        ) : Animation() {

        /**
         * This stays null until initialize runs, and the non-null assertion in applyTransformation
         * depends on that order.
         */
        private var camera: Camera? = null

        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            camera = Camera()
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // The angle is interpolated linearly; for example, with 0 to 90 and an
            // interpolatedTime of 0.5, the angle is 45 degrees.
            val degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime

            camera!!.apply {
                save()
                if (reverse) {
                    // With reverse set, the view moves away in depth as time advances. Without it,
                    // the view starts at depthZ and comes back to 0.
                    translate(0f, 0f, depthZ * interpolatedTime)
                } else {
                    translate(0f, 0f, depthZ * (1 - interpolatedTime))
                }
                rotateX(degrees)
                t.matrix.apply {
                    // The camera's current transform is copied into the matrix, and restore then
                    // undoes the save. This way each frame starts from the same camera state
                    // instead of adding to the previous one.
                    getMatrix(this)
                    restore()
                    // The pre-translate and post-translate move the rotation origin from the
                    // top-left corner to (centerX, centerY).
                    preTranslate(-centerX, -centerY)
                    postTranslate(centerX, centerY)
                }
            }
        }
    }

    /**
     * Same as FlipXAnimation, except that it rotates around the Y axis, so the view turns sideways
     * instead of top over bottom.
     */
    class FlipYAnimation(
        private val fromDegrees: Float, private val toDegrees: Float,
        private val centerX: Float, private val centerY: Float,
        private val depthZ: Float, private val reverse: Boolean,
        ) : Animation() {

        private var camera: Camera? = null

        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            camera = Camera()
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            val degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime

            camera!!.apply {
                save()
                if (reverse) {
                    translate(0f, 0f, depthZ * interpolatedTime)
                } else {
                    translate(0f, 0f, depthZ * (1 - interpolatedTime))
                }
                rotateY(degrees)
                t.matrix.apply {
                    getMatrix(this)
                    restore()
                    preTranslate(-centerX, -centerY)
                    postTranslate(centerX, centerY)
                }
            }
        }
    }
}
