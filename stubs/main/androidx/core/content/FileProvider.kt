// Stand-in for androidx.core.content.FileProvider (AndroidX AAR): serves the files under the roots that
// the provider's android.support.FILE_PROVIDER_PATHS xml names, as content://<authority>/<name>/<path>.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * Always returns both columns and ignores projection; AndroidX returns only the requested
     * ones.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileForUri(context!!, uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf<Any>(file.name, file.length()))
        }
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment.orEmpty().substringAfterLast('.'))
            ?: "application/octet-stream"

    /**
     * Opens read-only whatever mode is asked; AndroidX honors the mode.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileForUri(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external updates")
    /**
     * AndroidX deletes the file here and returns 1 or 0; this stub throws.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external deletes")

    companion object {
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            // Takes the first matching root in xml order; AndroidX takes the longest matching
            // root.
            val (name, root) = roots(context, authority).entries
                .firstOrNull { path.startsWith(it.value.canonicalPath + File.separator) }
                ?.toPair() ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val relative = path.substring(root.canonicalPath.length + 1)
            return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                .appendEncodedPath(Uri.encode(relative, "/")).build()
        }

        private fun fileForUri(context: Context, uri: Uri): File {
            val segments = uri.pathSegments
            val root = roots(context, uri.authority!!)[segments.first()] ?: throw IllegalArgumentException("Unknown root $uri")
            val file = File(root, segments.drop(1).joinToString(File.separator)).canonicalFile
            // AndroidX throws SecurityException here instead.
            require(file.path.startsWith(root.canonicalPath + File.separator)) { "Resolved path leaves its root" }
            return file
        }

        /** The named roots of the provider's paths xml. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val info: ProviderInfo = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            val roots = LinkedHashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // root-path, external-path and external-media-path, which AndroidX supports, are
                // skipped here.
                val base = when (parser.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-files-path" -> context.getExternalFilesDir(null)
                    "external-cache-path" -> context.externalCacheDir
                    else -> null
                } ?: continue
                val name = parser.getAttributeValue(null, "name") ?: continue
                roots[name] = File(base, parser.getAttributeValue(null, "path").orEmpty())
            }
            return roots
        }
    }
}
