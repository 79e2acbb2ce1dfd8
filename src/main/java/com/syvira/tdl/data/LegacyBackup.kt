/*
 * Checks a raw backup byte array and builds a preview of counts before anything is imported. read
 * rejects oversized input first, parses the decoded text as a JSON object, counts array sections
 * under alternate key names, and lists top-level keys it does not know. A parse error, a
 * non-object root, or a backup with zero known entries yields a Failure; otherwise the same bytes
 * come back with the preview.
 */
package com.syvira.tdl.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object LegacyBackup {
    const val BYTE_LIMIT = 10 * 1024 * 1024
    private const val TOO_LARGE_MESSAGE =
        "备份超过 10 MB，无法生成预览。没有上传或导入任何内容。"
    private const val INVALID_MESSAGE =
        "这不是可识别的 TDL 备份，或其中有无法读取的记录。不会导入任何内容。"

    sealed class Result {
        data class Success(val preview: Preview, val bytes: ByteArray) : Result()
        data class Failure(val message: String) : Result()
    }

    data class Preview(
        val monthly: Int,
        val weekly: Int,
        val daily: Int,
        val summaries: Int,
        val calendars: Int,
        val anniversaries: Int,
        val unrecognizedSections: List<String>,
    ) {
        val totalTasks get() = monthly + weekly + daily
    }

    fun read(bytes: ByteArray): Result {
        // The check is strict, so exactly 10 × 1024 × 1024 bytes still passes, and oversized input
        // is never decoded or parsed.
        if (bytes.size > BYTE_LIMIT) return Result.Failure(TOO_LARGE_MESSAGE)
        return try {
            val json = Json { ignoreUnknownKeys = true; isLenient = true }
            val root = json.parseToJsonElement(bytes.decodeToString()) as? JsonObject
                ?: return Result.Failure(INVALID_MESSAGE)
            val preview = Preview(
                monthly = root.count("monthly", "month"),
                weekly = root.count("weekly", "week"),
                daily = root.count("daily", "today"),
                summaries = root.count("summaries"),
                calendars = root.count("calendars"),
                anniversaries = root.count("anniversaries"),
                unrecognizedSections = root.keys.filterNot {
                    // "tomorrow" and "version" count as known keys but add to no total.
                    it in setOf(
                        "monthly", "month", "weekly", "week", "daily", "today",
                        "summaries", "calendars", "anniversaries", "tomorrow", "version"
                    )
                },
            )
            // A backup holding only "version" and "tomorrow" has zero known entries and fails.
            val hasKnownData = preview.totalTasks + preview.summaries + preview.calendars + preview.anniversaries > 0
            if (!hasKnownData) Result.Failure(INVALID_MESSAGE)
            else Result.Success(preview, bytes)
        } catch (e: Exception) {
            Result.Failure(INVALID_MESSAGE)
        }
    }

    /**
     * The first key holding an array wins: {"monthly":{}, "month":[1,2]} gives 2, and no array
     * under any key gives 0.
     */
    private fun JsonObject.count(vararg keys: String): Int =
        keys.firstNotNullOfOrNull { (this[it] as? JsonArray)?.size } ?: 0
}
