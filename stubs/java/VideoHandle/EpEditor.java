// Stands in for EpMedia (VideoHandle.EpEditor): cuts a span of a video into a new MP4 by copying its samples
// (MediaExtractor/MediaMuxer, no FFmpeg); the cut starts at the key frame at or before the span start.
package VideoHandle;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;

public class EpEditor {

    public static class OutputOption {
        final String outPath;
        /** Kept for callers; the samples are copied, so the source's frame and bit rates stay. */
        public int frameRate, bitRate;

        public OutputOption(String outPath) {
            this.outPath = outPath;
        }
    }

    /**
     * Only the video's path and clip span are read here. The EpVideo of EpMedia can also carry
     * crop, rotation, filters and drawings, which its FFmpeg run applies. None of those take
     * effect in this stub, so output from a clip edited that way still looks like the source
     * video.
     */
    public static void exec(final EpVideo video, final OutputOption option, final OnEditorListener listener) {
        new Thread(() -> {
            try {
                cut(video, option.outPath, listener);
                listener.onSuccess();
            } catch (Exception | Error e) {
                Log.w("EpEditor", "cut failed: " + video.path, e);
                new File(option.outPath).delete();
                listener.onFailure();
            }
        }, "EpEditor").start();
    }

    private static void cut(EpVideo video, String out, OnEditorListener listener) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        MediaMuxer mux = null;
        try {
            ex.setDataSource(video.path);
            int n = ex.getTrackCount();
            int[] outTrack = new int[n];
            mux = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int maxInput = 1 << 20;
            for (int i = 0; i < n; i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                outTrack[i] = -1;
                if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) continue;
                if (mime.startsWith("video/") && f.containsKey("rotation-degrees")) mux.setOrientationHint(f.getInteger("rotation-degrees"));
                if (f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) maxInput = Math.max(maxInput, f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                outTrack[i] = mux.addTrack(f);
                ex.selectTrack(i);
            }
            long start = (long) (video.clipStart * 1000000L);
            long end = video.clipDuration < 0 ? Long.MAX_VALUE : start + (long) (video.clipDuration * 1000000L);
            ex.seekTo(start, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long base = Math.max(0, Math.min(start, ex.getSampleTime()));
            mux.start();
            ByteBuffer buf = ByteBuffer.allocate(maxInput);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int size;
            boolean wrote = false;
            int lastPercent = -1;
            while ((size = ex.readSampleData(buf, 0)) >= 0) {
                int track = ex.getSampleTrackIndex();
                long t = ex.getSampleTime();
                if (t > end) break;
                if (t >= base && outTrack[track] >= 0) {
                    boolean key = (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                    info.set(0, size, t - base, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    mux.writeSampleData(outTrack[track], buf, info);
                    wrote = true;
                    int percent = end == Long.MAX_VALUE ? 0 : (int) ((t - base) * 100 / (end - base));
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(percent / 100f);
                    }
                }
                ex.advance();
            }
            if (!wrote) throw new IllegalStateException("nothing in the span");
            mux.stop();
            listener.onProgress(1f);
        } finally {
            ex.release();
            if (mux != null) {
                try {
                    mux.release();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
