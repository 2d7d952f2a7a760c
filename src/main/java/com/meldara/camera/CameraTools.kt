package com.meldara.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Environment
import java.io.File

/**
 * Files and bitmaps for MclCameraActivity's photos.
 */
object CameraTools {

    /**
     * A new path for one photo, under the app's pictures directory (the cache directory when
     * external storage is not there).
     */
    fun getPicturePath(context: Context): String {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.cacheDir
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, "portrait_${System.currentTimeMillis()}.jpg").absolutePath
    }

    /**
     * The photo at [picturePath] turned upright by its EXIF orientation, mirrored when [mirror],
     * and clipped around its centre to the screen's aspect ratio, as the full-screen preview
     * (FILL_CENTER) showed it. Null when the file is not an image.
     */
    fun bitmapClip(context: Context, picturePath: String, mirror: Boolean): Bitmap? {
        val metrics = context.resources.displayMetrics
        val screenLong = maxOf(metrics.widthPixels, metrics.heightPixels)
        val screenShort = minOf(metrics.widthPixels, metrics.heightPixels)

        // Decode no larger than the screen needs.
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(picturePath, bounds)
        val options = BitmapFactory.Options()
        while (maxOf(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= screenLong &&
            minOf(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= screenShort
        ) {
            options.inSampleSize *= 2
        }
        val source = BitmapFactory.decodeFile(picturePath, options) ?: return null

        val matrix = Matrix()
        when (ExifInterface(picturePath).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
        )) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        if (mirror) {
            matrix.postScale(-1f, 1f)
        }
        val upright = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)

        val screenRatio = metrics.widthPixels.toFloat() / metrics.heightPixels
        var width = upright.width
        var height = upright.height
        if (width.toFloat() / height > screenRatio) {
            width = (height * screenRatio).toInt()
        } else {
            height = (width / screenRatio).toInt()
        }
        return Bitmap.createBitmap(upright, (upright.width - width) / 2, (upright.height - height) / 2, width, height)
    }
}
