/*
 * Extends FileProvider so that a query asking only for the MediaStore orientation column gets a
 * one-row cursor with orientation 0. Every other query falls through to FileProvider's normal
 * handling.
 */
package com.privavo.brandmoji.data

import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.support.v4.content.FileProvider

class SharingFileProvider : FileProvider() {

    public override fun query(
            uri: Uri,
            projection: Array<String>?,
            selection: String?,
            selectionArgs: Array<String>?,
            sortOrder: String?): Cursor? {
        return if (isMediaStoreOrientationProjection(projection))
            queryMediaStoreOrientation()
        else
            super.query(uri, projection, selection, selectionArgs, sortOrder)
    }

    /**
     * True when the caller asks only for the MediaStore "orientation" column,
     * which this provider answers itself.
     */
    private fun isMediaStoreOrientationProjection(projection: Array<String>?): Boolean {
        return projection != null && 1 == projection.size && "orientation" == projection[0]
    }

    private fun queryMediaStoreOrientation(): Cursor {
        val cols = arrayOf("orientation")
        // An orientation of 0 degrees reports the file as unrotated.
        val values = arrayOf<Any>(0)
        // The initial capacity of 1 matches the single row added.
        val cursor = MatrixCursor(cols, 1)
        cursor.addRow(values)
        return cursor
    }
}
