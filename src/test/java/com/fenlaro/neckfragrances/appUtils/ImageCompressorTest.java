package com.fenlaro.neckfragrances.appUtils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The bill photo's compression, which the add-expense screen runs on the camera's answer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Android's decoder, which reads no picture from other bytes
public class ImageCompressorTest {

    @Test
    public void anUnreadablePhotoIsRefusedAndLeavesNoEmptyCopy() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getFilesDir(), "bill.jpg");
        Files.write(photo.toPath(), "not a picture".getBytes());

        try {
            new ImageCompressor(app).compressImage(photo);
            fail();
        } catch (IOException expected) {
        }

        assertFalse(new File(app.getCacheDir(), "images/bill.jpg").exists());
    }
}
