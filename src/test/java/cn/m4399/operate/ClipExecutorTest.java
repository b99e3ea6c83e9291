/*
 * Builds a 10-second H.264 MP4 with mp4parser, cuts it with ClipExecutor and reads the result back
 * with MovieCreator. writeVideo makes 100 samples of 100 ms each, with every tenth one a sync
 * sample. cut calls cutVideo and then polls for the callback's outcome while idling the main
 * looper. One test checks that the written range snaps back to the key frame before the start; the
 * other checks that a start past the end fails without an output file.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Export behind the clip library's check: the cut of a real MP4 (an H.264 track of 100 frames of
 * 100 ms, a key frame each second).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ClipExecutorTest {

    /** The cut starts on the key frame before the asked start and ends where asked. */
    @Test
    public void cutWritesTheAskedPartFromTheKeyFrameBefore() throws Exception {
        File dir = Files.createTempDirectory("clip").toFile();
        File input = writeVideo(new File(dir, "in.mp4"));
        File output = new File(dir, "out.mp4");
        // Start 2500 ms and length 3000 ms, so the asked end is 5500 ms.
        Object[] finish = cut(input, 2500, 3000, output);
        assertEquals(Boolean.TRUE, finish[0]);
        // On success the callback's message is the output path.
        assertEquals(output.getPath(), finish[1]);

        Track track = MovieCreator.build(output.getPath()).getTracks().get(0);
        // From 2.0 s (the key frame before 2.5 s) up to 5.5 s: 35 frames.
        assertEquals(35, track.getSamples().size());
        // Sync samples are numbered from 1: the cut's samples 1, 11, 21 and 31 come from 2 s, 3 s,
        // 4 s and 5 s of the source.
        assertArrayEquals(new long[]{1, 11, 21, 31}, track.getSyncSamples());
        assertEquals("vide", track.getHandler());
        track.close();
    }

    /** A range past the video's end writes nothing and fails. */
    @Test
    public void cutPastTheEndFailsAndLeavesNoFile() throws Exception {
        File dir = Files.createTempDirectory("clip").toFile();
        File output = new File(dir, "out.mp4");
        // A start of 12000 ms is past the 10000 ms the video lasts.
        Object[] finish = cut(writeVideo(new File(dir, "in.mp4")), 12000, 3000, output);
        assertEquals(Boolean.FALSE, finish[0]);
        assertFalse(output.exists());
    }

    private static Object[] cut(File input, long start, long duration, File output) throws Exception {
        // Slot 0 holds the success flag and slot 1 the message; slot 0 stays null until onFinish
        // runs.
        final Object[] finish = new Object[2];
        new ClipExecutor().cutVideo(input.getPath(), start, duration, output.getPath(), new ClipCallback() {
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
        // Polls up to 250 rounds of 20 ms, about 5 s in all. Idling the main looper lets work
        // posted to it run. If onFinish never comes, slot 0 stays null and the caller's asserts
        // fail.
        for (int i = 0; i < 250 && finish[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return finish;
    }

    /** Writes a 10 s MP4 (ftyp, moov, mdat) of one 16x16 H.264 track with mp4parser's writer. */
    private static File writeVideo(File file) throws Exception {
        final List<Sample> samples = new ArrayList<>();
        // Frame i starts at i*100 ms, so frames 0, 10, ..., 90 get the key-frame byte.
        for (int i = 0; i < 100; i++) {
            // One length-prefixed NAL unit: an IDR slice each second, other slices between.
            samples.add(new SampleImpl(ByteBuffer.wrap(new byte[]{0, 0, 0, 4, (byte) (i % 10 == 0 ? 0x65 : 0x41),
                    (byte) 0x88, (byte) i, 0x40})));
        }
        // 100 units at a timescale of 1000 per second is 100 ms per frame, 10 s for all 100.
        final long[] durations = new long[100];
        Arrays.fill(durations, 100);
        final TrackMetaData meta = new TrackMetaData();
        meta.setTimescale(1000);
        meta.setWidth(16);
        meta.setHeight(16);
        AvcConfigurationBox avcC = new AvcConfigurationBox();
        avcC.setConfigurationVersion(1);
        avcC.setAvcProfileIndication(66);
        avcC.setAvcLevelIndication(10);
        // Length fields of 4 bytes, matching the 4-byte length prefix each sample starts with.
        avcC.setLengthSizeMinusOne(3);
        avcC.setSequenceParameterSets(Arrays.asList(new byte[]{0x67, 0x42, 0x00, 0x0a, (byte) 0xf8, 0x41, (byte) 0xa2}));
        avcC.setPictureParameterSets(Arrays.asList(new byte[]{0x68, (byte) 0xce, 0x38, (byte) 0x80}));
        VisualSampleEntry avc1 = new VisualSampleEntry(VisualSampleEntry.TYPE3);
        avc1.setDataReferenceIndex(1);
        avc1.setWidth(16);
        avc1.setHeight(16);
        avc1.setDepth(24);
        avc1.addBox(avcC);
        final SampleDescriptionBox stsd = new SampleDescriptionBox();
        stsd.addBox(avc1);
        // A track backed by the lists and boxes built above; DefaultMp4Builder reads it when
        // writing the file.
        Track track = new AbstractTrack("video") {
            @Override
            public SampleDescriptionBox getSampleDescriptionBox() {
                return stsd;
            }

            @Override
            public long[] getSampleDurations() {
                return durations;
            }

            @Override
            public long[] getSyncSamples() {
                // Ten sync samples numbered from 1: sample i*10+1 is frame i*10, one of the frames
                // written with the key-frame byte.
                long[] sync = new long[10];
                for (int i = 0; i < 10; i++) {
                    sync[i] = i * 10 + 1;
                }
                return sync;
            }

            @Override
            public TrackMetaData getTrackMetaData() {
                return meta;
            }

            @Override
            public String getHandler() {
                return "vide";
            }

            @Override
            public List<Sample> getSamples() {
                return samples;
            }

            @Override
            public void close() {
            }
        };
        Movie movie = new Movie();
        movie.addTrack(track);
        // The stream is closed by try-with-resources before the cut reads the file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return file;
    }
}
