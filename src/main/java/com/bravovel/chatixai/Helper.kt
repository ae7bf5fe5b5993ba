/*
 * Holds UI helpers: a factory for rounded rectangle drawables that may have a border or a gradient
 * fill, a dp-to-pixel conversion on Int, and a builder for random alphanumeric strings.
 */
package com.bravovel.chatixai

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue

import kotlin.random.Random

object Helper {

    @JvmStatic
    fun roundedCornersDrawable(
        borderWidth: Int = 0,
        borderColor: Int = Color.TRANSPARENT,
        cornerRadius: Float = 0f,
        bgColor: Int = Color.TRANSPARENT,
        gradientColors: IntArray? = null,
        gradientOrientation: GradientDrawable.Orientation = GradientDrawable.Orientation.LEFT_RIGHT
    ): Drawable {
        val shape = GradientDrawable()
        shape.gradientType = GradientDrawable.LINEAR_GRADIENT;
        shape.shape = GradientDrawable.RECTANGLE
        shape.setStroke(borderWidth, borderColor)
        shape.setColor(bgColor)
        // When gradient colours are given, they replace the solid bgColor fill set just above; the
        // linear type and orientation only take effect in that case.
        if (gradientColors != null) shape.colors = gradientColors
        shape.orientation = gradientOrientation
        shape.cornerRadius = cornerRadius
        return shape
    }

    // region Extensions

    @JvmStatic
    fun Int.dpToPixels(context: Context) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        context.resources.displayMetrics
    ).toInt()

    /**
     * The receiver string is ignored; the result has length characters drawn from the 62-character
     * pool, and it is empty when length is zero or negative because the range 1..length is then
     * empty.
     */
    fun String.getRandomString(length: Int) : String {
        val charPool = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        return (1..length)
            .map { charPool.random(Random) }
            .joinToString("")
    }

    // endregion
}
