/*
 * Streams the byte range [offset, offset+length) of a file into an OkHttp request body and reports
 * progress as it goes; by default the range is the rest of the file after offset.
 */
package com.ixmeto.app.net

import java.io.File
import java.io.RandomAccessFile
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * RequestBody que lee un fichero por streaming (RandomAccessFile) y reporta progreso.
 * No carga el video en RAM. Soporta subir una parte [offset, offset+length).
 */
class FileProgressBody(
    private val file: File,
    private val type: MediaType?,
    private val offset: Long = 0,
    private val length: Long = file.length() - offset,
    private val onProgress: (Long) -> Unit
) : RequestBody() {
    override fun contentType(): MediaType? = type
    override fun contentLength(): Long = length

    /**
     * Progress is the running count of bytes written in this range, not the file position: offset
     * 8 MiB with length 1 MiB reports 65536, 131072, and so on up to 1048576.
     */
    override fun writeTo(sink: BufferedSink) {
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)
            val buf = ByteArray(64 * 1024)
            var remaining = length
            var done = 0L
            while (remaining > 0) {
                val toRead = minOf(buf.size.toLong(), remaining).toInt()
                val read = raf.read(buf, 0, toRead)
                if (read == -1) break
                sink.write(buf, 0, read)
                remaining -= read
                done += read
                onProgress(done)
            }
        }
    }
}
