package com.cydevik.app.ui.drives

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import com.cydevik.app.core.CydevikDrive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickCarrier(
    uri: Uri,
    ctx: Context,
    fmtIndex: MutableState<Int>,
    carrierUri: MutableState<Uri?>,
    carrierBytes: MutableState<ByteArray?>,
    carrierName: MutableState<String>,
    carrierIssue: MutableState<String?>,
) {
    val (nm, bytes) = readPicked(uri, ctx)
    // Preselect the format that matches the file's extension, if there is one.
    val fsCode = fsForExtension(nm.substringAfterLast('.', ""))
    if (fsCode != null) {
        val i = FORMATS.indexOfFirst { it.second == fsCode }
        if (i >= 0) fmtIndex.value = i
    }
    // All three are set before validation, so the picked carrier shows even when it fails the
    // check.
    carrierUri.value = uri
    carrierBytes.value = bytes
    carrierName.value = nm

    // Validate the carrier against the selected format; any answer other than "ok" is shown as an issue.
    val msg = withContext(Dispatchers.IO) {
        // Checked against the format after preselection, so a matching extension switches which
        // format validates.
        CydevikDrive.validateCarrier(bytes, FORMATS[fmtIndex.value].second)
    }
    carrierIssue.value = msg.takeIf { it != "ok" }
}

/** A picked document's display name and whole content. */
internal suspend fun readPicked(uri: Uri, ctx: Context): Pair<String, ByteArray> = withContext(Dispatchers.IO) {
    // The display name wins, then the URI's last segment, then "file".
    val n = ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
        val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (idx >= 0 && c.moveToFirst()) c.getString(idx) else null
    } ?: uri.lastPathSegment ?: "file"
    // Reads the whole file into memory; a null stream from the resolver throws here.
    n to ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
}
