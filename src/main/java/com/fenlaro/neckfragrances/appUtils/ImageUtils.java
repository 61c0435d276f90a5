/*
 * Decodes an image file at reduced size, turns it upright from its EXIF orientation and writes it
 * compressed to a destination path. saveBitmap is the entry point: it prepares the destination and
 * calls decodeSampledBitmap. That method reads only the dimensions first, picks a power-of-two
 * sample size, then decodes and rotates.
 */
package com.fenlaro.neckfragrances.appUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 3000 by 4000 image with a 612 by 816 request gives halves 1500 and 2000. Both
        // pass at 1, so the size becomes 2; 750 and 1000 still pass, so it becomes 4; 500 is below
        // 816, so it stops at 4. That decodes to 750 by 1000, still above the request.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight
                    && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    static Bitmap decodeSampledBitmap(File imageFile, int reqWidth, int reqHeight)
            throws IOException {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no bitmap is returned and only outWidth and outHeight are
        // filled. An unreadable file leaves them at -1, so the sample size stays 1 and the second
        // decode returns null, which becomes an IOException.
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        if (bm == null) {
            throw new IOException("Cannot decode " + imageFile.getAbsolutePath());
        }
        ExifInterface ei = new ExifInterface(imageFile.getAbsolutePath());
        // Getting the orientation of the camera shot image
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        Matrix matrix = new Matrix();
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        }

        // A 90 or 270 degree turn swaps the dimensions, for example 750 by 1000 becomes 1000 by
        // 750; the filter flag smooths the resampling.
        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        return bm;
    }

    static File saveBitmap(File imageFile, int maxWidth, int maxHeight,
                           Bitmap.CompressFormat compressFormat, int quality, String destinationPath) throws IOException {
        File destinationFile = new File(destinationPath);
        File parentDir = destinationFile.getParentFile();
        // Creates missing parent folders first, because FileOutputStream fails when its folder
        // does not exist.
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(destinationPath);
            decodeSampledBitmap(imageFile, maxWidth, maxHeight)
                    .compress(compressFormat, quality, fileOutputStream);
        } catch (IOException e) {
            // On an IOException the partly written destination file is deleted before the
            // exception is rethrown, and the finally block still closes the stream.
            destinationFile.delete();
            throw e;
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        }
        // A new File for the same path is returned; it names the same file as destinationFile.
        return new File(destinationPath);
    }
}
