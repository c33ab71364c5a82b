/*
 * Paints a generated cover from two colors and a seed taken from the title and badge, so the same
 * inputs always draw the same picture. bind stores the inputs and asks for a redraw. onDraw paints
 * the layers from back to front: gradient, stars, glow, grid, skyline and faint badge text. All
 * layers share one Paint and one RectF, so each layer sets its color before drawing. drawGlow
 * restores the FILL style, which the skyline's filled rectangles depend on.
 */
package com.altara.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import kotlin.math.min

internal class FuturisticCoverArtView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var fromColor = Color.rgb(124, 92, 255)
    private var toColor = Color.rgb(24, 211, 224)
    /**
     * Starts at 1 before bind is called, and bind replaces a zero hash with 1 as well.
     */
    private var titleSeed = 1
    private var landmark = ""

    fun bind(from: Int, to: Int, title: String, badge: String) {
        fromColor = from
        toColor = to
        titleSeed = (title + badge).hashCode().let { if (it == 0) 1 else it }
        // A blank badge falls back to the first four characters of the title; drawLandmark shows
        // at most eight.
        landmark = badge.ifBlank { title.take(4) }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Nothing is drawn until the view has been laid out with a positive size.
        if (w <= 0f || h <= 0f) return

        paint.shader = LinearGradient(0f, 0f, w, h, fromColor, toColor, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, paint)
        // The shader is cleared so the shapes after it use plain colors instead of the gradient.
        paint.shader = null

        drawStars(canvas, w, h)
        drawGlow(canvas, w, h)
        drawGrid(canvas, w, h)
        drawSkyline(canvas, w, h)
        drawLandmark(canvas, w, h)
    }

    private fun drawStars(canvas: Canvas, w: Float, h: Float) {
        paint.color = Color.argb(90, 255, 255, 255)
        // The x, y and radius values read from index ranges 0–23, 40–63 and 80–103, so they do not
        // repeat one another. Stars stay in the top 48% of the view, with radii from 1.2 to 3.4
        // px.
        repeat(24) { i ->
            val x = randomUnit(i) * w
            val y = randomUnit(i + 40) * h * 0.48f
            val r = 1.2f + randomUnit(i + 80) * 2.2f
            canvas.drawCircle(x, y, r, paint)
        }
    }

    private fun drawGlow(canvas: Canvas, w: Float, h: Float) {
        paint.color = Color.argb(45, 255, 255, 255)
        // The centre x falls between 0.62w and 0.80w, and the radius is 22% of the shorter side.
        canvas.drawCircle(w * (0.62f + randomUnit(8) * 0.18f), h * 0.28f, min(w, h) * 0.22f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(context, 2).toFloat()
        paint.color = Color.argb(120, 255, 255, 255)
        rect.set(w * 0.14f, h * 0.18f, w * 0.86f, h * 0.82f)
        // Sweeps clockwise from 198° to 326°, so the arc spans the top of the oval.
        canvas.drawArc(rect, 198f, 128f, false, paint)
        paint.style = Paint.Style.FILL
    }

    private fun drawGrid(canvas: Canvas, w: Float, h: Float) {
        val horizon = h * 0.58f
        paint.color = Color.argb(75, 255, 255, 255)
        paint.strokeWidth = dp(context, 1).toFloat()
        for (i in 0..8) {
            // Spacing grows with (i/8)², so lines crowd near the horizon; with h=100 the horizon
            // is at 58 and i=4 gives 58+42×0.25=68.5.
            val y = horizon + (h - horizon) * (i / 8f) * (i / 8f)
            canvas.drawLine(0f, y, w, y, paint)
        }
        for (i in -7..7) {
            // 15 rays fan out from the middle of the horizon, with end points 0.12w apart; the
            // outer ones (±0.84w) end outside the view.
            canvas.drawLine(w * 0.5f, horizon, w * 0.5f + i * w * 0.12f, h, paint)
        }
    }

    private fun drawSkyline(canvas: Canvas, w: Float, h: Float) {
        val baseY = h * 0.72f
        // Starts just left of the view so the first building meets the edge; the number of
        // buildings depends on the seeded widths.
        var x = -w * 0.02f
        var i = 0
        while (x < w) {
            // Widths range from 7% to 12.5% of w and heights from 12% to 34% of h, with gaps of
            // 1.8% of w. The rectangles reach the bottom edge, covering the grid below baseY.
            val width = w * (0.07f + randomUnit(i + 120) * 0.055f)
            val height = h * (0.12f + randomUnit(i + 150) * 0.22f)
            paint.color = Color.argb(105, 5, 8, 20)
            rect.set(x, baseY - height, x + width, h)
            canvas.drawRoundRect(rect, dp(context, 4).toFloat(), dp(context, 4).toFloat(), paint)
            paint.color = Color.argb(115, 255, 255, 255)
            paint.strokeWidth = dp(context, 1).toFloat()
            val lineX = x + width * 0.5f
            canvas.drawLine(lineX, baseY - height + h * 0.025f, lineX, baseY - h * 0.035f, paint)
            x += width + w * 0.018f
            i++
        }
    }

    private fun drawLandmark(canvas: Canvas, w: Float, h: Float) {
        paint.shader = null
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.RIGHT
        // Text size is 18% of the shorter side, right-aligned at 96% of the width.
        paint.textSize = min(w, h) * 0.18f
        paint.color = Color.argb(42, 255, 255, 255)
        canvas.drawText(landmark.take(8), w * 0.96f, h * 0.42f, paint)
        // Align and typeface are reset, but the text size stays as set here.
        paint.textAlign = Paint.Align.LEFT
        paint.typeface = Typeface.DEFAULT
    }

    // Deterministic pseudo-random value in [0, 1) derived from the index and the title seed.
    private fun randomUnit(index: Int): Float {
        // Int multiplication wraps on overflow, and the result is XORed with the seed; at index 0
        // the value depends only on the seed.
        var x = index * 1103515245 xor titleSeed
        x = x xor (x ushr 16)
        // Masking the sign bit keeps the modulo non-negative, giving values in steps of 0.001.
        return ((x and Int.MAX_VALUE) % 1000) / 1000f
    }
}
