package com.altara.app

import android.content.Context
import kotlin.math.roundToInt

/** Converts density-independent pixels to whole pixels for the context's display. */
fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

// Both forms compile to a static dp(Context, int), so the extension takes another JVM name.
@JvmName("dpOf")
fun Context.dp(value: Int): Int = dp(this, value)
