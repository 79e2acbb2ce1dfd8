/*
 * Renders a date title, up to three numbered to-do sections and an optional summary onto a white
 * PNG bitmap, then inserts it into the shared image collection. save runs on the IO dispatcher,
 * calls render first and writeToGallery second, and turns any thrown exception or null URI into a
 * Failure with a user-facing message. render sizes the canvas from a fixed-step height estimate,
 * then moves a running baseline y down the page as it draws. The bitmap is owned by save and is
 * recycled once the write attempt ends, whether or not it succeeded.
 */
package com.syvira.tdl.data

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 截图模式——把"本月 / 本周 / 今日"三张清单渲染成一张 PNG 保存到相册。
 *
 * 以序号 + 待办的方式逐行列出。
 * 可选地把"今日总结"一并写入画面末尾。
 * 画布铺满白底, 保存文件名为 `不拖日程-<日期>.png`。
 */
object CaptureSaver {

    /**
     * Outcome of save: Failure carries a message ready to show the user, and Success carries the
     * content URI of the inserted image.
     */
    sealed class Result {
        data class Success(val uri: Uri) : Result()
        data class Failure(val message: String) : Result()
    }

    /** 截图输入数据。 */
    data class Plan(
        val dateTitle: String,
        val monthTitle: String,
        val monthItems: List<Pair<Int, String>>,
        val weekTitle: String,
        val weekItems: List<Pair<Int, String>>,
        val dayTitle: String,
        val dayItems: List<Pair<Int, String>>,
        val summary: String? // 总结(可空)
    )

    /**
     * A render failure returns early, so no gallery entry is attempted; the finally block covers
     * only the write stage, where the bitmap exists.
     */
    suspend fun save(context: Context, plan: Plan): Result = withContext(Dispatchers.IO) {
        val bitmap = try {
            render(plan)
        } catch (_: Exception) {
            return@withContext Result.Failure("无法生成截图，请重试。")
        }
        try {
            val uri = writeToGallery(context, bitmap, plan.dateTitle)
            uri?.let { Result.Success(it) } ?: Result.Failure("截图未能保存到相册，请重试。")
        } catch (_: Exception) {
            Result.Failure("截图未能保存到相册，请重试。")
        } finally {
            bitmap.recycle()
        }
    }

    // ---- 绘制 ----

    private const val WIDTH = 860 // 画布宽度(像素)
    private const val PADDING = 48f // 边距
    private const val TITLE_SIZE = 46f
    private const val SECTION_SIZE = 34f
    private const val ITEM_SIZE = 30f
    private const val META_SIZE = 24f
    private const val LINE_GAP = 18f

    private fun render(plan: Plan): Bitmap {
        // A section is dropped only when both its title and its items are empty, so a titled empty
        // list still gets a heading and divider.
        val sections = listOf(
            Section(plan.monthTitle, plan.monthItems),
            Section(plan.weekTitle, plan.weekItems),
            Section(plan.dayTitle, plan.dayItems),
        ).filter { it.items.isNotEmpty() || it.title.isNotEmpty() }

        // 计算总高度 (预估)
        var estimatedHeight = 169.6f
        for (s in sections) {
            estimatedHeight += SECTION_SIZE * 1.8f + 17f + 18f // 标题+分隔线
            estimatedHeight += s.items.size * (34.5f + LINE_GAP)
        }
        plan.summary?.let {
            if (it.isNotBlank()) estimatedHeight += 164.8f
        }
        // The steps match the drawing below, so three sections of two items each give
        // 169.6 + 3 × 96.2 + 6 × 52.5 = 773 pixels, while with nothing listed the 169.6 estimate
        // is raised to the 400 floor.
        val height = maxOf(400, estimatedHeight.toInt())

        val bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#16161C")
            textSize = TITLE_SIZE
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val sectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#16161C")
            textSize = SECTION_SIZE
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val itemPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#16161C")
            textSize = ITEM_SIZE
            typeface = Typeface.DEFAULT
        }
        val itemDoneStrike = Paint(itemPaint).apply {
            color = Color.parseColor("#8A8F96")
            flags = Paint.STRIKE_THRU_TEXT_FLAG
        }
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E0E2E5")
            strokeWidth = 2f
        }

        // y is a text baseline, so the date title sits 48 + 46 = 94 pixels from the top, and every
        // later step adds to it in drawing order.
        var y = PADDING + TITLE_SIZE
        // 标题
        canvas.drawText(plan.dateTitle, PADDING, y, titlePaint)
        y += 46f

        for (s in sections) {
            y += SECTION_SIZE * 1.8f
            canvas.drawText(s.title, PADDING, y, sectionPaint)
            y += 17f
            canvas.drawLine(PADDING, y, WIDTH - PADDING, y, linePaint)
            y += 18f

            for ((index, item) in s.items) {
                val numberLabel = "$index."
                // The number borrows sectionPaint, so its size must be set back to SECTION_SIZE
                // before the next section title or the summary heading is drawn.
                sectionPaint.textSize = META_SIZE
                // 序号样式
                canvas.drawText(numberLabel, PADDING, y + 34.5f, sectionPaint)
                sectionPaint.textSize = SECTION_SIZE

                // 文字本体
                canvas.drawText(item, PADDING + 56f, y + 34.5f, itemPaint)

                y += 34.5f + LINE_GAP
            }
        }

        // 今日总结
        if (!plan.summary.isNullOrBlank()) {
            y += SECTION_SIZE * 1.8f
            canvas.drawText("今日总结", PADDING, y, sectionPaint)
            y += 17f
            canvas.drawLine(PADDING, y, WIDTH - PADDING, y, linePaint)
            y += 48f
            canvas.drawText(plan.summary, PADDING, y, itemPaint)
        }

        return bitmap
    }

    private data class Section(val title: String, val items: List<Pair<Int, String>>)

    // ---- 写入相册 ----

    private fun writeToGallery(context: Context, bitmap: Bitmap, dateTitle: String): Uri? {
        /**
         * Every slash becomes a dash, so the date title adds no path separator to the display
         * name.
         */
        val safeDate = dateTitle.replace("/", "-")
        val fileName = "不拖日程-$safeDate.png"

        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/不拖日程")
                // On Android 10 and later the entry is marked pending while the PNG is written,
                // then cleared afterwards so other apps can see the image.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        /**
         * If either insert or openOutputStream returns null, this method returns null, and save
         * reports that as a Failure.
         */
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        resolver.openOutputStream(uri)?.use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.flush()
        } ?: return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        return uri
    }
}
