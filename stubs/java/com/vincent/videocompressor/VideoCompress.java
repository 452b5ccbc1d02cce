// Stands in for VideoCompress (com.vincent.videocompressor.VideoCompress): re-encodes a video's picture to H.264 at a lower bit rate
// (MediaCodec, YUV copied through Image planes) and copies its sound track unchanged (MediaMuxer); onFail where no codec can do it.
package com.vincent.videocompressor;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoCompress {

    private static final long TIMEOUT_US = 10000;

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    /** Compresses on a worker thread; the listener is called on the main thread. */
    public static void compressVideoMedium(final String src, final String dst, final CompressListener listener) {
        // The library's compressVideoMedium returns a VideoCompressTask that the caller can
        // cancel; this one returns nothing, so a started compression runs until it succeeds or
        // fails.
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(listener::onStart);
        new Thread(() -> {
            boolean ok;
            try {
                transcode(src, dst, p -> main.post(() -> listener.onProgress(p)));
                ok = true;
            } catch (Exception | Error e) {
                Log.w("VideoCompress", "compress failed: " + src, e);
                new File(dst).delete();
                ok = false;
            }
            final boolean success = ok;
            main.post(() -> {
                if (success) listener.onSuccess();
                else listener.onFail();
            });
        }, "VideoCompress").start();
    }

    private interface Progress {
        void on(float percent);
    }

    private static void transcode(String src, String dst, Progress progress) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec dec = null, enc = null;
        MediaMuxer mux = null;
        try {
            ex.setDataSource(src);
            int vt = -1, at = -1;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                if (vt < 0 && mime.startsWith("video/")) vt = i;
                else if (at < 0 && mime.startsWith("audio/")) at = i;
            }
            if (vt < 0) throw new IOException("no video track");
            MediaFormat inFormat = ex.getTrackFormat(vt);
            int w = inFormat.getInteger(MediaFormat.KEY_WIDTH), h = inFormat.getInteger(MediaFormat.KEY_HEIGHT);
            long duration = inFormat.containsKey(MediaFormat.KEY_DURATION) ? inFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            MediaFormat outFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
            outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            outFormat.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 3);
            outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            dec = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
            inFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            dec.configure(inFormat, null, null, 0);
            dec.start();
            enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            enc.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            enc.start();
            mux = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (inFormat.containsKey("rotation-degrees")) mux.setOrientationHint(inFormat.getInteger("rotation-degrees"));
            int audioOut = at >= 0 ? mux.addTrack(ex.getTrackFormat(at)) : -1;
            int videoOut = -1;

            ex.selectTrack(vt);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false, decodeDone = false, encodeDone = false;
            int pending = -1; // decoded frame waiting for an encoder input buffer
            long pendingTime = 0;
            boolean pendingEnd = false;
            while (!encodeDone) {
                if (!inputDone) {
                    int i = dec.dequeueInputBuffer(TIMEOUT_US);
                    if (i >= 0) {
                        int n = ex.readSampleData(dec.getInputBuffer(i), 0);
                        if (n < 0) {
                            dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            dec.queueInputBuffer(i, 0, n, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                if (!decodeDone && pending < 0) {
                    int o = dec.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (o >= 0) {
                        pending = o;
                        pendingTime = info.presentationTimeUs;
                        pendingEnd = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        if (info.size == 0 && !pendingEnd) {
                            dec.releaseOutputBuffer(o, false);
                            pending = -1;
                        }
                    }
                }
                if (pending >= 0) {
                    int i = enc.dequeueInputBuffer(TIMEOUT_US);
                    if (i >= 0) {
                        if (pendingEnd) {
                            enc.queueInputBuffer(i, 0, 0, pendingTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            decodeDone = true;
                        } else {
                            Image in = dec.getOutputImage(pending), out = enc.getInputImage(i);
                            if (in == null || out == null) throw new IOException("codec gives no YUV image");
                            copy(in, out, w, h);
                            enc.queueInputBuffer(i, 0, w * h * 3 / 2, pendingTime, 0);
                            if (duration > 0) progress.on(Math.min(100f, pendingTime * 100f / duration));
                        }
                        dec.releaseOutputBuffer(pending, false);
                        pending = -1;
                    }
                }
                int o = enc.dequeueOutputBuffer(info, TIMEOUT_US);
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    videoOut = mux.addTrack(enc.getOutputFormat());
                    mux.start();
                } else if (o >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        if (videoOut < 0) throw new IOException("encoder output before its format");
                        mux.writeSampleData(videoOut, enc.getOutputBuffer(o), info);
                    }
                    encodeDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    enc.releaseOutputBuffer(o, false);
                }
            }
            if (videoOut < 0) throw new IOException("no video encoded");
            if (at >= 0) {
                ex.unselectTrack(vt);
                ex.selectTrack(at);
                ex.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                ByteBuffer buf = ByteBuffer.allocate(1 << 20);
                int n;
                while ((n = ex.readSampleData(buf, 0)) >= 0) {
                    info.set(0, n, ex.getSampleTime(), (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    mux.writeSampleData(audioOut, buf, info);
                    ex.advance();
                }
            }
            mux.stop();
            progress.on(100f);
        } finally {
            ex.release();
            if (dec != null) dec.release();
            if (enc != null) enc.release();
            if (mux != null) {
                try {
                    mux.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Copies the Y, U and V planes of a YUV 4:2:0 frame. */
    private static void copy(Image in, Image out, int w, int h) {
        for (int p = 0; p < 3; p++) {
            Image.Plane s = in.getPlanes()[p], d = out.getPlanes()[p];
            ByteBuffer sb = s.getBuffer(), db = d.getBuffer();
            int pw = p == 0 ? w : w / 2, ph = p == 0 ? h : h / 2;
            int sp = s.getPixelStride(), dp = d.getPixelStride(), sr = s.getRowStride(), dr = d.getRowStride();
            for (int y = 0; y < ph; y++) {
                for (int x = 0; x < pw; x++) db.put(y * dr + x * dp, sb.get(y * sr + x * sp));
            }
        }
    }
}
