/*
 * Converts a 16-bit PCM WAV file into an Ogg Speex file. It first walks the RIFF chunks to read
 * the channel count and sample rate, logging and returning early on non-WAVE, non-PCM or
 * non-16-bit input. It then picks a Speex band from the rate and rereads the samples from byte 44,
 * two bytes at a time. Each full frame is encoded and written as one Ogg packet.
 */
package fr.seltenex.vocalphone.helper;

import android.util.Log;

import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexEncoder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xiph.speex.AudioFileWriter;
import org.xiph.speex.OggSpeexWriter;

public final class SpeexHelper {

    private static final String TAG = "SpeexHelper";

    public static void encode(File wavFile, File speexFile) throws IOException {

        Log.i(TAG, "--->encode " + wavFile.getAbsolutePath() + " => " + speexFile.getAbsolutePath());
        int sampleRate;
        short channels;
        // Each non-data chunk body is read whole into this buffer, so it must fit in 2560 bytes.
        byte tmp[] = new byte[2560];
        DataInputStream dis = new DataInputStream(new FileInputStream(wavFile));
        // These 12 bytes hold the "RIFF" id, the file size and the "WAVE" form type.
        dis.readFully(tmp, 0, 12);

        if ("RIFF".equals(new String(tmp, 0, 4)) && "WAVE".equals(new String(tmp, 8, 4))) {

            // A chunk header is a 4-byte id followed by a little-endian 32-bit body size.
            dis.readFully(tmp, 0, 8);
            String type = new String(tmp, 0, 4);
            int chunkSize = readInt(tmp, 4);
            sampleRate = 0;
            channels = 1;
            while (!type.equals("data")) {
                dis.readFully(tmp, 0, chunkSize);

                if (type.equals("fmt ")) {
                    // In the fmt body, format tag 1 means PCM; channels are at offset 2, the
                    // sample rate at 4 and bits per sample at 14.
                    int formatID = readShort(tmp, 0);
                    if (formatID != 1) {
                        Log.e(TAG, "Not a PCM file");
                        return;
                    }
                    
                    channels = readShort(tmp, 2);
                    sampleRate = readInt(tmp, 4);
                    int sampleSizeInBits = readShort(tmp, 14);
                    if (sampleSizeInBits != 16) {
                        Log.e(TAG, "Not a 16 bit file " + sampleSizeInBits);
                        return;
                    }
                    Log.i(TAG, "File Format: PCM wave");
                    Log.i(TAG, "Sample Rate: " + sampleRate);
                    Log.i(TAG, "Channels: " + channels);
                }

                // The next chunk header is read after the body, so the loop ends with chunkSize
                // holding the size of the data chunk.
                dis.readFully(tmp, 0, 8);

                type = new String(tmp, 0, 4);
                chunkSize = readInt(tmp, 4);
            }
            Log.i(TAG, "--->Data size: " + chunkSize);
        } else {
            Log.e(TAG, "Not a WAVE file");
            return;
        }
        // The band index for the Ogg header and the encoder's FrequencyBand are chosen together:
        // below 12000 Hz is 0, below 24000 Hz is 1, otherwise 2, so 16000 gives 1 and 44100 gives
        // 2.
        int band;
        // A rate under 100 is read as kHz, so 16 becomes 16000.
        if(sampleRate < 100) sampleRate *= 1000; 
        // ----- Set spx level or framebasedSpeexMode before creating SpeexEncoder object ---- //
        FrequencyBand fb;
        // band: 0 = narrow band, 1 = wide band, 2 = ultra wide band
        if(sampleRate<12000) {
               band=0;
               fb=FrequencyBand.NARROW_BAND;
        
        }else if(sampleRate<24000){
           band=1;
           fb=FrequencyBand.WIDE_BAND;
        
        }else{
            band=2;
            fb=FrequencyBand.ULTRA_WIDE_BAND;
        }
        Log.d(TAG, "--->FrequencyBand mode " + band);
        
        SpeexEncoder encoder = new SpeexEncoder(fb,6);
        Log.d(TAG, "--->SpeexEncoder");
        // --- end ------//
        
        int nframes = ((int)(wavFile.length() - 44)) / encoder.getFrameSize() / 2;
        // nframes assumes a 44-byte header and 2-byte samples and is only logged; with a
        // 64044-byte file and a frame size of 320, it is 64000/320/2 = 100.
        Log.d(TAG,"--->nframes = "+nframes);
        final AudioFileWriter writer = new OggSpeexWriter(band, sampleRate, channels, 1, false);
        writer.open(speexFile);
        writer.writeHeader("Encoded with: Vocal Phone");
        Log.d(TAG, "--->comment wrote");

        int offset = 0;
        int nbFrameSaved = 0;
        byte header[] = new byte[44];
        FileInputStream wavIn = new FileInputStream(wavFile);
        // Samples are taken from byte 44 onward, whatever header length was parsed above.
        wavIn.read(header, 0, 44);
        byte sampleBytes[] = new byte[2];
        short frame[] = new short[encoder.getFrameSize()];
        int fb_index = 0;
        int bytesRead;
        Log.d(TAG, "--->will write data");
        do {
            // A read shorter than 2 bytes ends the loop, and samples in an unfinished last frame
            // are not encoded.
            bytesRead = wavIn.read(sampleBytes);
            if(bytesRead == 2) {
                frame[fb_index++] = readShort(sampleBytes, 0);
                if(fb_index == encoder.getFrameSize()) {
                    fb_index = 0;
                    byte[] buffer = encoder.encode(frame);
                    int packetLength = buffer.length;
                    writer.writePacket(buffer, 0, packetLength);
                    offset += packetLength;
                    nbFrameSaved++;
                }
            }else {
                break;
            }
        }while(true);

        Log.d(TAG,"--->offset = "+offset+" length="+bytesRead+" nframes="+nframes+" nbFrameSaved="+nbFrameSaved);
        
        writer.close();
        wavIn.close();
        
    }

    private static int readInt(byte[] bytes, int offset) {
        // Little-endian 32-bit value in which the top byte keeps its sign; bytes 40 1F 00 00 (hex)
        // give 8000.
        return bytes[offset] & 0xff | ((bytes[offset + 1] & 0xff) << 8 | ((bytes[offset + 2] & 0xff) << 16 | bytes[offset + 3] << 24));
    }

    private static short readShort(byte[] bytes, int offset) {
        // Little-endian signed 16-bit value; bytes 01 00 give 1.
        return (short) ((bytes[offset] & 0xff) | bytes[offset + 1] << 8);
    }
}
