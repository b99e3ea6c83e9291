/*
 * Collects ffmpeg command-line arguments in call order and returns them as an array. Each option
 * method appends a flag and its value to one shared list and returns the builder for chaining;
 * build copies the list out.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/** ffmpeg command line builder, not complete for all supported args. */
public class FfmpegCommandBuilder {
    /**
     * Order matters: ffmpeg applies most options to the next input or output, so seekTo called
     * before input seeks within that input.
     */
    private final List<String> args = new ArrayList<>();

    @NonNull
    public FfmpegCommandBuilder threads(int count) {
        args.add("-threads");
        args.add(Integer.toString(count));
        return this;
    }

    @NonNull
    public FfmpegCommandBuilder duration(long time) {
        args.add("-t");
        args.add(formatTime(time));
        return this;
    }

    @NonNull
    public FfmpegCommandBuilder audioCodec(@NonNull String codec) {
        args.add("-acodec");
        args.add(codec);
        return this;
    }

    @NonNull
    public FfmpegCommandBuilder seekTo(long time) {
        args.add("-ss");
        args.add(formatTime(time));
        return this;
    }

    @NonNull
    public FfmpegCommandBuilder forceKeyFrames(@NonNull String timestamps) {
        args.add("-force_key_frames");
        args.add(timestamps);
        return this;
    }

    @NonNull
    public FfmpegCommandBuilder input(@NonNull String file) {
        args.add("-i");
        args.add(file);
        return this;
    }

    @NonNull
    public FfmpegCommandBuilder videoCodec(@NonNull String codec) {
        args.add("-vcodec");
        args.add(codec);
        return this;
    }

    @NonNull
    public FfmpegCommandBuilder videoSync(@NonNull String value) {
        args.add("-vsync");
        args.add(value);
        return this;
    }

    /** format output ms time to ffmpeg custom format with `ms`. */
    private String formatTime(long time) {
        // For example 1500 becomes "1500ms"; no conversion or range check is done, so a negative
        // value passes through as is.
        return String.valueOf(time) + "ms";
    }

    @NonNull
    public String[] build() {
        // Each call returns a new array of everything added so far; the builder stays usable and
        // later calls keep appending.
        return args.toArray(new String[0]);
    }

    @NonNull
    public FfmpegCommandBuilder overwrite() {
        args.add("-y");
        return this;
    }

    @NonNull
    public FfmpegCommandBuilder arg(@NonNull String value) {
        // Adds one raw token, such as an output path, with no flag in front.
        args.add(value);
        return this;
    }
}
