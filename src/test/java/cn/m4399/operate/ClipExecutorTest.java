package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ClipExecutorTest {

    /** Export: the cut writes a new file and the callback hears a success with its path. */
    @Test
    public void cutWritesNewFileAndFinishes() throws Exception {
        File dir = Files.createTempDirectory("clip").toFile();
        File input = new File(dir, "in.mp4");
        Files.write(input.toPath(), new byte[]{1, 2, 3, 4});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input.getPath()),
                MediaFormat.createVideoFormat("video/avc", 16, 16), new byte[]{5, 6, 7, 8});
        final File output = new File(dir, "out.mp4");
        final Object[] finish = new Object[2];
        new ClipExecutor().cutVideo(input.getPath(), 0, 2000, output.getPath(), new ClipCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFinish(boolean success, String message) {
                finish[0] = success;
                finish[1] = message;
            }
        });
        for (int i = 0; i < 100 && finish[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Boolean.TRUE, finish[0]);
        assertEquals(output.getPath(), finish[1]);
        assertTrue(output.length() > 0);
    }
}
