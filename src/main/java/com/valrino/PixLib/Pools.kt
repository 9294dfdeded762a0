package com.valrino.PixLib

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import java.util.concurrent.LinkedBlockingDeque

/**
 * Reusable drawing objects for code that runs on every frame. obtain gives a cleared object;
 * release hands it back. Both are safe across threads (the UI thread and the background tasks
 * that draw thumbnails or refresh the grid): a pooled object goes to one caller at a time.
 */
class Pools private constructor() {
    companion object companion {
        private const val MAX = 16
        private val rects = LinkedBlockingDeque<Rect>(MAX)
        private val rectFs = LinkedBlockingDeque<RectF>(MAX)
        private val points = LinkedBlockingDeque<PointF>(MAX)
        private val paints = LinkedBlockingDeque<Paint>(MAX)
        private val paths = LinkedBlockingDeque<Path>(MAX)
        private val canvases = LinkedBlockingDeque<Canvas>(MAX)
        private val matrices = LinkedBlockingDeque<ZoomMatrix>(MAX)

        private fun <T> give(pool: LinkedBlockingDeque<T>, item: T) {
            pool.offerFirst(item)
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
