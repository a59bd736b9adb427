package io.nekohasekai.sagernet.ui

import android.util.Log
import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.max
import kotlin.math.min

/**
 * Reading a file that belongs to the *core*, mid-write, at an offset that may
 * no longer point where it used to.
 *
 * That offset is a **byte** offset. `RandomAccessFile.length` counts bytes;
 * `seek` takes an offset into bytes; a `String` counts UTF-16 units. So the
 * tail stays in bytes until the last moment, and gets decoded only once it is
 * known to be whole lines.
 *
 * @param initialBytes How much of the end of the file the first read takes.
 */
internal class LogTail(private val file: File, private val initialBytes: Int) {
    /**
     * [offset] is where the next read starts; [mark] holds up to [MARK_BYTES]
     * bytes right before it, used to notice that the file was replaced.
     */
    class Batch(val lines: List<String>, val offset: Long, val mark: ByteArray)

    /**
     * -1 means nothing has been committed yet, so the next read takes only the tail.
     */
    private var offset = -1L

    private var mark = ByteArray(0)

    private var lastError: String? = null

    /**
     * Null when the file is missing or could not be read.
     */
    fun poll(): Batch? = try {
        // The file is reopened on every poll, so a replaced file is picked up.
        val batch = RandomAccessFile(file, "r").use(::read)
        // Cleared on success so that a recurring error is logged again after recovery.
        lastError = null

        batch
    } catch (e: FileNotFoundException) {
        // No log file yet.
        null
    } catch (e: EOFException) {
        // The file shrank mid-read; the next poll tries again.
        null
    } catch (e: IOException) {
        // Logged once per distinct error.
        val description = e.toString()
        if (description != lastError) {
            lastError = description
            Log.w("LogTail", "core.log read failed", e)
        }

        null
    }

    private fun markHolds(file: RandomAccessFile): Boolean {
        // With nothing remembered there is nothing to compare, so the file is taken as unchanged.
        if (mark.isEmpty()) return true

        val start = offset - mark.size
        // There are fewer bytes before the offset than the mark holds, so the mark cannot be
        // there.
        if (start < 0) return false

        return bytesAt(file, start, offset) contentEquals mark
    }

    /**
     * `poll` never moves the offset; until a batch is committed, the same bytes are read again.
     */
    fun commit(batch: Batch) {
        offset = batch.offset
        mark = batch.mark
    }

    private fun read(file: RandomAccessFile): Batch {
        val length = file.length()

        // First read: only the last initialBytes, starting after the first newline
        // when that cuts into the file.
        if (offset < 0) {
            val start = max(0L, length - initialBytes)
            val bytes = bytesAt(file, start, length)
            val first = if (start > 0) {
                // With no newline in the chunk, -1 + 1 gives 0 and the partial first line is kept.
                bytes.indexOfFirst { it == NEWLINE } + 1
            } else {
                0
            }

            return take(bytes, first, start, ByteArray(0))
        }

        // The file shrank or the bytes before the offset changed: read it again from
        // the start, resuming after the mark if it is still there.
        if (length < offset || !markHolds(file)) {
            val bytes = bytesAt(file, 0, length)
            // Resumes right after the first occurrence of the old mark, or from the start when it
            // is gone.
            val found = if (mark.isNotEmpty()) indexOf(bytes, mark) else -1

            return take(bytes, if (found < 0) 0 else found + mark.size, 0, ByteArray(0))
        }

        // Nothing new: the offset and mark are returned unchanged.
        if (length == offset) return Batch(emptyList(), offset, mark)

        return take(bytesAt(file, offset, length), 0, offset, mark)
    }

    private fun bytesAt(file: RandomAccessFile, start: Long, end: Long): ByteArray {
        val bytes = ByteArray((end - start).toInt())
        file.seek(start)
        file.readFully(bytes)

        return bytes
    }

    private fun take(bytes: ByteArray, from: Int, start: Long, stale: ByteArray): Batch {
        // A trailing partial line is left for the next read.
        val last = bytes.indexOfLast { it == NEWLINE } + 1
        // With no newline after `from`, no lines are returned and the offset stays at `start +
        // from`.
        val settled = maxOf(from, last)

        // The last MARK_BYTES bytes before the new offset, topped up from [stale]
        // when this batch holds fewer than that.
        val mark = if (settled >= MARK_BYTES) {
            bytes.copyOfRange(settled - MARK_BYTES, settled)
        } else {
            // With settled = 300 and a full stale mark, the last 724 stale bytes plus these 300
            // make up 1024.
            val kept = min(stale.size, MARK_BYTES - settled)

            stale.copyOfRange(stale.size - kept, stale.size) +
                bytes.copyOfRange(0, settled)
        }

        val lines = if (settled == from) {
            emptyList()
        } else {
            // Only complete lines are decoded, so a multi-byte character is never split.
            // `dropLast` removes the empty piece after the final newline, and `\r` is stripped
            // from CRLF endings.
            String(bytes, from, settled - from).split('\n').dropLast(1).map { it.removeSuffix("\r") }
        }

        return Batch(lines, start + settled, mark)
    }

    private fun indexOf(bytes: ByteArray, pattern: ByteArray): Int {
        // The range is empty when the pattern is longer than the bytes, so this returns -1.
        for (i in 0..(bytes.size - pattern.size)) {
            if (pattern.indices.all { bytes[i + it] == pattern[it] }) return i
        }

        return -1
    }

    private companion object {
        const val MARK_BYTES = 1024

        const val NEWLINE = '\n'.code.toByte()
    }
}
