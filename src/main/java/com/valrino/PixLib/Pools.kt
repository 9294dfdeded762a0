package com.valrino.PixLib

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import java.util.ArrayDeque

/**
 * Reusable drawing objects for code that runs on every frame. obtain gives a cleared object;
 * release hands it back. Used from the UI thread only.
 */
class Pools private constructor() {
    companion object companion {
        private const val MAX = 16
        private val rects = ArrayDeque<Rect>()
        private val rectFs = ArrayDeque<RectF>()
        private val points = ArrayDeque<PointF>()
        private val paints = ArrayDeque<Paint>()
        private val paths = ArrayDeque<Path>()
        private val canvases = ArrayDeque<Canvas>()
        private val matrices = ArrayDeque<ZoomMatrix>()

        private fun <T> give(pool: ArrayDeque<T>, item: T) {
            if (pool.size < MAX) pool.push(item)
        }

        fun obtainRect(): Rect = rects.pollFirst()?.apply { setEmpty() } ?: Rect()

        fun obtainRectF(): RectF = rectFs.pollFirst()?.apply { setEmpty() } ?: RectF()

        fun obtainPoint(): PointF = points.pollFirst()?.apply { set(0f, 0f) } ?: PointF()

        fun obtainPaint(): Paint = paints.pollFirst()?.apply { reset() } ?: Paint()

        fun obtainPath(): Path = paths.pollFirst()?.apply { reset() } ?: Path()

        fun obtainCanvas(): Canvas = canvases.pollFirst() ?: Canvas()

        fun obtainMatrix(): ZoomMatrix = matrices.pollFirst()?.apply { reset() } ?: ZoomMatrix()

        fun release(r: Rect) = give(rects, r)

        fun release(r: RectF) = give(rectFs, r)

        fun release(p: PointF) = give(points, p)

        fun release(p: Paint) = give(paints, p)

        fun release(p: Path) = give(paths, p)

        fun release(c: Canvas) {
            c.setBitmap(null)
            give(canvases, c)
        }

        fun release(m: ZoomMatrix) = give(matrices, m)
    }
}
