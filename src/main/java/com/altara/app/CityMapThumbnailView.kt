package com.altara.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.core.content.ContextCompat

/**
 * The earth map stretched over the view, with a marker where the city lies and its name beside
 * it. A missing coordinate (NaN) leaves the marker out and puts the name in the bottom corner.
 */
class CityMapThumbnailView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val earth = ContextCompat.getDrawable(context, R.drawable.earth_equirect)
    private var name = ""
    private var lat = Double.NaN
    private var lng = Double.NaN

    fun bind(name: String, lat: Double, lng: Double) {
        this.name = name
        this.lat = lat
        this.lng = lng
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        earth?.setBounds(0, 0, width, height)
        earth?.draw(canvas)

        paint.textSize = dp(context, 12).toFloat()
        var textX = dp(context, 10).toFloat()
        var textY = h - dp(context, 10)
        paint.textAlign = Paint.Align.LEFT
        if (!lat.isNaN() && !lng.isNaN()) {
            // Equirectangular: longitude -180..180 runs across the width, latitude 90..-90 down
            // the height.
            val x = ((lng + 180.0) / 360.0 * w).toFloat()
            val y = ((90.0 - lat) / 180.0 * h).toFloat()
            paint.color = ContextCompat.getColor(context, R.color.fc_danger)
            canvas.drawCircle(x, y, dp(context, 5).toFloat(), paint)
            // The name goes on the side of the marker that has more room.
            val gap = dp(context, 9).toFloat()
            if (x > w / 2) {
                paint.textAlign = Paint.Align.RIGHT
                textX = x - gap
            } else {
                textX = x + gap
            }
            textY = (y + paint.textSize / 3).coerceIn(paint.textSize, h - dp(context, 4))
        }
        paint.color = ContextCompat.getColor(context, R.color.fc_on_primary)
        canvas.drawText(name, textX, textY, paint)
    }
}
