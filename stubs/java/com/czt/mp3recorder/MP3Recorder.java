// Stands in for mp3recorder (com.czt.mp3recorder.MP3Recorder): records the microphone with AudioRecord into the file.
// No MP3 encoder (LAME) is here, so the file is 16 kHz mono 16-bit PCM WAV, which MediaPlayer plays whatever its name.
package com.czt.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MP3Recorder {

    /**
     * The mp3recorder library samples at 44100 Hz by default; this stub records at 16000 Hz.
     */
    private static final int RATE = 16000;
    private final File file;
    private AudioRecord record;
    private Thread thread;
    private volatile boolean recording;
    private volatile double volume;
    private volatile long samples;

    public MP3Recorder(File file) {
        this.file = file;
    }

    /** Starts recording; throws if the microphone can't be opened (e.g. no RECORD_AUDIO permission) or the file can't be written. */
    public void start() throws IOException {
        if (recording) return;
        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final int size = Math.max(min, RATE / 5);
        AudioRecord ar;
        try {
            ar = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
        } catch (RuntimeException e) {
            throw new IOException("microphone unavailable", e);
        }
        if (ar.getState() != AudioRecord.STATE_INITIALIZED) {
            ar.release();
            throw new IOException("microphone unavailable");
        }
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        final RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.setLength(0);
        out.write(new byte[44]);
        record = ar;
        samples = 0;
        volume = 0;
        recording = true;
        ar.startRecording();
        thread = new Thread(() -> {
            short[] buf = new short[size];
            byte[] bytes = new byte[size * 2];
            try {
                while (recording) {
                    int n = ar.read(buf, 0, buf.length);
                    if (n < 0) break;
                    double sum = 0;
                    for (int i = 0; i < n; i++) {
                        sum += (double) buf[i] * buf[i];
                        bytes[2 * i] = (byte) buf[i];
                        bytes[2 * i + 1] = (byte) (buf[i] >> 8);
                    }
                    out.write(bytes, 0, n * 2);
                    samples += n;
                    if (n > 0) volume = Math.max(0, 10 * Math.log10(sum / n));
                }
                writeHeader(out, samples * 2);
            } catch (IOException ignored) {
            } finally {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }, "MP3Recorder");
        thread.start();
    }

    /** Stops and waits until the file is complete. */
    public void stop() {
        if (!recording) return;
        recording = false;
        try {
            record.stop();
        } catch (IllegalStateException ignored) {
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        record.release();
        record = null;
    }

    public boolean isRecording() {
        return recording;
    }

    /** Loudness of the latest buffer in dB (0 silence .. about 90 full scale). */
    public double getVolume() {
        return volume;
    }

    /** Seconds recorded so far. */
    public double getDuration() {
        return samples / (double) RATE;
    }

    private static void writeHeader(RandomAccessFile f, long dataLen) throws IOException {
        f.seek(0);
        f.writeBytes("RIFF");
        f.writeInt(Integer.reverseBytes((int) (36 + dataLen)));
        f.writeBytes("WAVEfmt ");
        f.writeInt(Integer.reverseBytes(16));
        f.writeShort(Short.reverseBytes((short) 1));
        f.writeShort(Short.reverseBytes((short) 1));
        f.writeInt(Integer.reverseBytes(RATE));
        f.writeInt(Integer.reverseBytes(RATE * 2));
        f.writeShort(Short.reverseBytes((short) 2));
        f.writeShort(Short.reverseBytes((short) 16));
        f.writeBytes("data");
        f.writeInt(Integer.reverseBytes((int) dataLen));
    }
}
