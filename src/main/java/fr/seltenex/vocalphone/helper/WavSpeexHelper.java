/*
 * Encodes a 16-bit PCM WAVE file as Speex frames with the speexjni encoder. encode first walks the
 * RIFF chunks to check the format and read the sample rate, then closes that stream. It then
 * reopens the file, copies its first 44 bytes unchanged to the output and writes the encoded
 * frames after them. readInt and readShort decode the little-endian header fields and samples.
 */
package fr.seltenex.vocalphone.helper;

import android.util.Log;

import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexEncoder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class WavSpeexHelper {
    private static final String TAG = "WavSxHelper";

    /**
     * Returns without creating speexFile when the input is not RIFF/WAVE, not PCM, not 16-bit, or
     * has a chunk before "data" larger than the 2560-byte buffer.
     */
    public static void encode(File wavFile, File speexFile) throws IOException {
        Log.i(TAG, "--->encode " + wavFile.getAbsolutePath() + " => " + speexFile.getAbsolutePath());
        // buffer used to read the WAVE header chunks
        byte[] buffer = new byte[2560];
        int sampleRate = 0;
        int channels = 0;
        DataInputStream dis = new DataInputStream(new FileInputStream(wavFile));
        try {
            dis.readFully(buffer, 0, 12);
            if (!"RIFF".equals(new String(buffer, 0, 4))
                    || !"WAVE".equals(new String(buffer, 8, 4))) {
                Log.e(TAG, "Not a WAVE file");
                return;
            }
            dis.readFully(buffer, 0, 8);
            String tag = new String(buffer, 0, 4);
            // size of the current chunk
            int size = readInt(buffer, 4);
            // Each pass reads one chunk body and then the next 8-byte chunk header, stopping at
            // the data chunk header with its body unread.
            while (!tag.equals("data")) {
                if (size < 0 || size > buffer.length) {
                    Log.e(TAG, "Invalid chunk size " + size);
                    return;
                }
                dis.readFully(buffer, 0, size);
                if (tag.equals("fmt ")) {
                    // Within the fmt body, format sits at byte 0, channels at 2, sample rate at 4
                    // and bits per sample at 14.
                    int format = readShort(buffer, 0);
                    if (format != 1) {
                        Log.e(TAG, "Not a PCM file");
                        return;
                    }
                    channels = readShort(buffer, 2);
                    sampleRate = readInt(buffer, 4);
                    int bits = readShort(buffer, 14);
                    if (bits != 16) {
                        Log.e(TAG, "Not a 16 bit file " + bits);
                        return;
                    }
                    Log.i(TAG, "File Format: PCM wave");
                    Log.i(TAG, "Sample Rate: " + sampleRate);
                    Log.i(TAG, "Channels: " + channels);
                }
                dis.readFully(buffer, 0, 8);
                tag = new String(buffer, 0, 4);
                size = readInt(buffer, 4);
            }
            Log.i(TAG, "--->Data size: " + size);
        } finally {
            dis.close();
        }
        int band = 0;
        // A value under 100 is taken as kHz: 16 becomes 16000.
        if (sampleRate < 100)
            sampleRate *= 1000;
        FrequencyBand freq = null;
        // 8000 Hz selects narrow band, 16000 selects wide band, and 32000 or 44100 selects
        // ultra-wide band.
        if (sampleRate < 12000) {
            freq = FrequencyBand.NARROW_BAND;
            band = 0;
        } else if (sampleRate < 24000) {
            freq = FrequencyBand.WIDE_BAND;
            band = 1;
        } else {
            freq = FrequencyBand.ULTRA_WIDE_BAND;
            band = 2;
        }
        Log.d(TAG, "--->FrequencyBand mode " + band);

        SpeexEncoder speexEncoder = new SpeexEncoder(freq, 6);
        Log.d(TAG, "--->SpeexEncoder");
        int nframes = ((int) (wavFile.length() - 44L)) / speexEncoder.getFrameSize() / 2;
        Log.d(TAG, "--->nframes = " + nframes);
        Log.d(TAG, "--->comment wrote");

        // encoding
        byte[] header = new byte[44];
        FileInputStream in = new FileInputStream(wavFile);
        FileOutputStream out = new FileOutputStream(speexFile);
        // The data is taken to start at byte 44, as WavFileHelper writes it.
        in.read(header, 0, 44);
        out.write(header);

        byte[] sampleBytes = new byte[2];
        short[] frame = new short[speexEncoder.getFrameSize()];
        int bytesRead;
        int offset = 0;
        // number of frames
        int nbFrameSaved = 0;
        // number of samples per frame
        int samplesPerFrame = 0;
        // Fills a frame one sample at a time; a read of fewer than 2 bytes leaves both loops
        // through the label, so a final partial frame is never encoded.
        loop: while (true) {
            for (int i = 0; i < frame.length; i++) {
                if ((bytesRead = in.read(sampleBytes)) != 2) {
                    break loop;
                }
                frame[i] = readShort(sampleBytes, 0);
            }
            // one frame of speex
            byte encodedFrame[] = speexEncoder.encode(frame);
            if (samplesPerFrame == 0) {
                samplesPerFrame = frame.length;
            }
            out.write(encodedFrame);
            offset += encodedFrame.length;
            nbFrameSaved++;
        }

        Log.d(TAG, "--->offset = " + offset + " length=" + bytesRead + " nframes=" + nframes
                + " nbFrameSaved=" + nbFrameSaved + " encodedFrameSize=" + samplesPerFrame);
        in.close();
        out.close();
    }

    // little-endian 32 bit integer
    private static int readInt(byte[] buffer, int offset) {
        // The lower three bytes are masked to 0..255 to undo sign extension, while the top byte,
        // shifted by 24, sets the sign; bytes 40 1F 00 00 (hex) give 8000.
        int i0 = buffer[offset];
        i0 &= 0xFF;

        int i1 = buffer[offset + 1];
        i1 &= 0xFF;

        int i2 = buffer[offset + 2];
        i2 &= 0xFF;

        int i3 = buffer[offset + 3];
        i3 <<= 24;

        i0 |= (i1 << 8) | (i2 << 16) | i3;
        return i0;
    }

    // little-endian 16 bit integer
    private static short readShort(byte[] buffer, int offset) {
        // Only the low byte is masked, so the shifted high byte keeps its sign: FF FF (hex) gives
        // -1.
        int i0 = buffer[offset];
        i0 &= 0xFF;

        int i1 = buffer[offset + 1];
        i1 <<= 8;

        i0 = i0 | i1;

        return (short) i0;
    }
}
