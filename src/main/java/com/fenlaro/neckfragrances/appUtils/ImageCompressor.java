/*
 * Shrinks an image file to roughly fit 612 by 816 pixels and saves it as JPEG at quality 80 in an
 * "images" folder under the app's cache directory; ImageUtils.saveBitmap does the decode, rotation
 * and write.
 */
package com.fenlaro.neckfragrances.appUtils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

public class ImageCompressor {
    private int maxWidth = 612;
    private int maxHeight = 816;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int quality = 80;
    private String cacheDirPath;
    public ImageCompressor( Context context){
        cacheDirPath = context.getCacheDir().getPath() + File.separator + "images";
    }
    public File compressImage( File imageFile ) throws IOException {
        // The output keeps the source file's name, so compressing two files with the same name
        // overwrites the first result.
        return compressImage(imageFile, imageFile.getName());
    }
    public File compressImage( File imageFile, String compressedFileName) throws IOException {
        return ImageUtils.saveBitmap(imageFile, maxWidth, maxHeight, compressFormat,
                quality, cacheDirPath + File.separator + compressedFileName);
    }
}
