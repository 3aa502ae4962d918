/*
 * Plots a scrolling line chart of float samples kept in a fixed 160-slot ring buffer. push writes
 * a sample and asks for a redraw. onDraw reads the live samples oldest first through valueAt and
 * maps them to the right-aligned slots of the fixed axis. It also fits the vertical scale to those
 * samples and to the optional reference line. spanInWindow and spanInRecent use the same buffer to
 * report the value range.
 */
package com.valvavan.bleradar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs

/**
 * Рисует ленту значений: новейший сэмпл справа, старые уезжают влево.
 * Шкала нормализована по видимому окну.
 */
class FieldTraceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    companion object {
        /** Ёмкость кольца */
        private const val CAPACITY = 160
    }

    /** Кольцо значений: head = куда писать следующий, count = сколько живых */
    private val values = FloatArray(CAPACITY)
    /**
     * head is the next slot to write and wraps modulo CAPACITY. count stops at CAPACITY, and each
     * push after that overwrites the oldest sample.
     */
    private var head = 0
    private var count = 0

    /** Опорная линия; null = не рисовать */
    private var reference: Float? = null

    /** Текущий акцент линии */
    private var accent = Color.parseColor("#A855F7")

    /** Минимальный размах шкалы */
    var minSpan: Float = 2f

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density * 2.2f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val refPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density * 1f
        color = Color.parseColor("#4B5566")
        pathEffect = DashPathEffect(floatArrayOf(6f, 6f), 0f)
    }

    private val idlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density * 1f
        color = Color.parseColor("#232A3D")
    }

    private val headPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val path = Path()
    private val fillPath = Path()

    fun setAccent(color: Int) {
        accent = color
        linePaint.color = color
        headPaint.color = color
        invalidate()
    }

    fun setReference(value: Float?) {
        reference = value
        invalidate()
    }

    fun push(value: Float) {
        // NaN and infinite values are dropped, so they never reach the min/max scan or the scaling
        // in onDraw.
        if (!value.isFinite()) return
        values[head] = value
        head = (head + 1) % CAPACITY
        if (count < CAPACITY) count++
        invalidate()
    }

    /**
     * Only the counters are reset. Old array contents stay in place but can no longer be read,
     * because valueAt reaches only the count live slots.
     */
    fun clear() {
        head = 0
        count = 0
        invalidate()
    }

    /** i-й по старшинству (0 = самый старый живой) */
    private fun valueAt(i: Int): Float {
        // Adding 2 * CAPACITY keeps the dividend non-negative. For example, a full buffer with
        // head 5 maps i=0 to (5-160+320)%160 = 5, which is the oldest slot.
        return values[(head - count + i + CAPACITY * 2) % CAPACITY]
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val pad = resources.displayMetrics.density * 2f

        // At least two points are needed to form a line segment.
        if (count < 2) {
            // Нет данных: ровная линия посередине
            canvas.drawLine(0f, h / 2f, w, h / 2f, idlePaint)
            return
        }

        // Окно = всё живое + опорная линия (чтобы она попадала в кадр)
        var lo = Float.MAX_VALUE
        var hi = -Float.MAX_VALUE
        for (i in 0 until count) {
            val v = valueAt(i)
            if (v < lo) lo = v
            if (v > hi) hi = v
        }
        // Including the reference value widens the range, so the dashed line falls inside the
        // plot.
        reference?.let {
            if (it < lo) lo = it
            if (it > hi) hi = it
        }
        val mid = (lo + hi) / 2f
        // A flat trace is stretched to at least minSpan around its midpoint. For example, samples
        // from -70 to -69.5 give mid -69.75 and, with span 2, a window from -70.75 to -68.75.
        val span = maxOf(hi - lo, minSpan)
        lo = mid - span / 2f
        hi = mid + span / 2f

        // Сэмплы выравниваются по концу: последний всегда у правого края
        val offset = CAPACITY - count

        fun yFor(v: Float): Float {
            val norm = (v - lo) / (hi - lo)          // 0 = низ, 1 = верх
            return h - pad - norm * (h - 2 * pad)    // верх канваса = большее значение
        }

        // Slot index offset + i runs from CAPACITY - count to CAPACITY - 1, so the newest point
        // always sits at x = w. For example, with 10 samples the first one is drawn at 150/159 of
        // the width.
        fun xFor(i: Int): Float {
            // Ось фиксирована ёмкостью — точки идут справа налево и
            // "вытекают" из левого края, а не стягиваются к центру
            return i * w / (CAPACITY - 1).toFloat()
        }

        path.reset()
        fillPath.reset()
        // The fill path starts at the bottom edge below the first point and follows the same
        // points as the line.
        for (i in 0 until count) {
            val x = xFor(offset + i)
            val y = yFor(valueAt(i))
            if (i == 0) {
                path.moveTo(x, y)
                fillPath.moveTo(x, h)
                fillPath.lineTo(x, y)
            } else {
                path.lineTo(x, y)
                fillPath.lineTo(x, y)
            }
        }
        // The fill closes straight down from the newest point at the right edge, which shares its
        // x with the last sample.
        fillPath.lineTo(xFor(CAPACITY - 1), h)
        fillPath.close()

        // The gradient keeps the accent's RGB and fades it from alpha 0x40 at the top to fully
        // transparent at the bottom.
        fillPaint.shader = LinearGradient(
            0f, 0f, 0f, h,
            (accent and 0x00FFFFFF) or 0x40000000,
            accent and 0x00FFFFFF,
            Shader.TileMode.CLAMP
        )
        canvas.drawPath(fillPath, fillPaint)

        reference?.let {
            val refY = yFor(it)
            // The reference line is drawn only when its y is finite and inside the view height.
            if (refY.isFinite() && refY in 0f..h) {
                canvas.drawLine(0f, refY, w, refY, refPaint)
            }
        }
        canvas.drawPath(path, linePaint)

        // Заметная точка "сейчас" справа — глаз знает, где читать
        val lastY = yFor(valueAt(count - 1))
        // A dot marks the newest sample at the right edge, drawn after the fill and line so it
        // sits on top.
        canvas.drawCircle(xFor(CAPACITY - 1), lastY, resources.displayMetrics.density * 3f, headPaint)
    }

    /** Размах в видимом окне */
    fun spanInWindow(): Float = spanInRecent(count)

    /** Размах последних [samples] точек */
    fun spanInRecent(samples: Int): Float {
        // A request larger than count is capped, and fewer than two points give a span of 0.
        val n = samples.coerceAtMost(count)
        if (n < 2) return 0f
        var lo = Float.MAX_VALUE
        var hi = -Float.MAX_VALUE
        // The loop covers only the newest n samples, because valueAt counts from the oldest live
        // one.
        for (i in count - n until count) {
            val v = valueAt(i)
            if (v < lo) lo = v
            if (v > hi) hi = v
        }
        return abs(hi - lo)
    }
}
