/*
 * Edits 16-bit mono PCM WAVE files on external storage by splicing raw data bytes with
 * FileChannel.transferTo after a freshly written 44-byte header. Positions arrive in milliseconds
 * and become byte offsets through the sample rate stored in shared preferences. Each offset is
 * rounded to a whole number and then to an even count, so a cut never splits a 16-bit sample.
 * insertWavFile places one file's data inside another's, and the two deletePartOfFile overloads
 * cut a range or keep only a prefix. Each of the three reads its inputs, writes a new file and
 * returns that file's path.
 */
package fr.seltenex.vocalphone.helper;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.seltenex.vocalphone.ApplicationConstants;
import fr.seltenex.vocalphone.MyApplication;
import fr.seltenex.vocalphone.exceptions.WavFileHelperException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

public final class WavFileHelper {

    /**
     * The code treats the first 44 bytes of every input as its header, so each data size below is
     * the file length minus 44.
     */
    private static final long HEADERS_SIZE = 44L;
    /**
     * Divisor that turns milliseconds into seconds in the position conversions.
     */
    private static final int MILLISECOND = 1000;
  
    /**
     * Bytes per second of 16-bit mono audio, two bytes per sample, the same value getByteRate
     * gives: 8000 Hz gives 16000.
     */
    private static  Long getNbrBytePerSec() {
        return Long.valueOf(getSampleRate() * 2);
    }

    /**
     * Rounds an odd byte count up by one so offsets stay on a 2-byte sample boundary: 7343 becomes
     * 7344, and 7344 stays; null is returned as is.
     */
    private static Long makeItEven(Long number) {
        if (number != null) {
            Long mod = (number % 2 == 0) ? 0L : 1L;
            number += mod;
        }
        return number;
    }

    /**
     * Writes the 44-byte RIFF header for 16-bit mono PCM at the stream's current position, so it
     * must come before any data is copied. Multi-byte fields are little-endian, low byte first,
     * and only the low 32 bits of each long are kept. totalDataLen is the RIFF size, the whole
     * file length minus 8, and totalAudioLen is the data chunk size.
     */
    public static void writeWaveFileHeader(
            FileOutputStream fos,
            long totalAudioLen,
            long totalDataLen,
            long waveSampleRate,
            long totalBytePerSec) throws IOException {
    	final short BITS_PER_SAMPLE = 16;
    	final short CHANNELS = 1;
    	// Bytes per sample frame: 1 channel times 16 / 8 gives 2.
    	final short BLOCK_ALIGN = (short) (CHANNELS * (BITS_PER_SAMPLE / 8));
        byte[] header = new byte[44];
        // "RIFF" format
        header[0] = 'R';  // RIFF/WAVE header
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // Each long is split by shifting right 8, 16 and 24 bits and masking with 0xff; 1000
        // becomes 232, 3, 0, 0.
        header[4] = (byte) (totalDataLen & 0xff); //file size
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        header[8] = 'W';  //WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        // fmt chunk
        header[12] = 'f';  // 'fmt ' chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        // Length of the fmt chunk body that follows, bytes 20 through 35.
        header[16] = 16;  // 16 bytes
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        // Format code 1 marks uncompressed PCM, the only format WavSpeexHelper.encode accepts.
        header[20] = 1;  // PCM, uncompressed
        header[21] = 0;
        header[22] = CHANNELS;  // Mono
        header[23] = 0;
        header[24] = (byte) (waveSampleRate & 0xff);
        header[25] = (byte) ((waveSampleRate >> 8) & 0xff);
        header[26] = (byte) ((waveSampleRate >> 16) & 0xff);
        header[27] = (byte) ((waveSampleRate >> 24) & 0xff);
        header[28] = (byte) (totalBytePerSec & 0xff); //byte rate
        header[29] = (byte) ((totalBytePerSec >> 8) & 0xff);
        header[30] = (byte) ((totalBytePerSec >> 16) & 0xff);
        header[31] = (byte) ((totalBytePerSec >> 24) & 0xff);
        // Block align and bits per sample each fit in one byte, so the high byte of each 16-bit
        // field is zero.
        header[32] = BLOCK_ALIGN;  // Block align
        header[33] = 0;
        header[34] = BITS_PER_SAMPLE;  // BitsPerSample
        header[35] = 0;
        // "data" chunk
        header[36] = 'd';  //data size
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte) (totalAudioLen & 0xff);
        header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
        fos.write(header, 0, 44);
    }
  
  
    /**
     * Builds a new file holding fileOne's data up to position milliseconds, then all of fileTwo's
     * data, then the rest of fileOne, and returns its path, fileOne plus ".bak.wav". Names are
     * given without ".wav" and are relative to the external storage root. A position past the end
     * of fileOne appends fileTwo at the end.
     */
    public static String insertWavFile(
            String fileOne, 
            String fileTwo,
            long position) throws WavFileHelperException {
    
        String result = null;
        FileInputStream fis = null;
        FileInputStream fis2 = null;
        FileOutputStream fos = null;
       
        String pathRootFileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        try {
            String modifiedFile = pathRootFileDir + fileOne + ".bak.wav";
            // The output is opened first, so an existing .bak.wav file is truncated even if an
            // input then fails to open.
            fos = new FileOutputStream(modifiedFile);
            Log.w("WavFileH", "fileOne=" + fileOne + ".wav fileTwo=" + fileTwo + ".wav");
            fis = new FileInputStream(pathRootFileDir + fileOne + ".wav");
            fis2 = new FileInputStream(pathRootFileDir + fileTwo + ".wav");
            
            long sizeFileOne = fis.getChannel().size() - HEADERS_SIZE;
            // Worked conversion at 11025 Hz, or 22050 bytes per second: 333 ms gives 22050 × 333 /
            // 1000 = 7342.65. HALF_EVEN rounds this to 7343, and makeItEven makes it 7344.
            long sizeFileTwo = fis2.getChannel().size() - HEADERS_SIZE;
            // attention position en ms 
            Long positionInByte = makeItEven(BigDecimal.valueOf(getNbrBytePerSec() * position).divide(BigDecimal.valueOf(MILLISECOND), RoundingMode.HALF_EVEN).longValue());
            // position1 carries a +2 bias. The head copy and the tail start below use
            // position1 - 2, which is exactly positionInByte.
            long position1 = positionInByte + 2L;
            // si sizeFileOne < position1
            if (sizeFileOne < position1) {
                Log.w("WavFileH", "files " + position1 + " sizeFileOne=" + sizeFileOne); 
                // With this clamp the head copies all of fileOne and the tail length is zero, so
                // fileTwo lands at the end.
                position1 = sizeFileOne + 2L;
            }
            // The tail length works out to sizeFileOne minus positionInByte, so head plus tail
            // always equals sizeFileOne: 20000 data bytes and an offset of 7344 leave a 12656-byte
            // tail.
            Long sizeFileThree = sizeFileOne - position1 + 2L;

            // Matches the bytes copied below: head plus fileTwo plus tail.
            long totalSize = sizeFileOne + sizeFileTwo;
            // The RIFF size counts everything after its own 8-byte tag and size field.
            long totalDataLen = HEADERS_SIZE + totalSize - 8L;
            long waveSampleRate = getSampleRate();
            // Sample rate and byte rate come from preferences, not from the input headers.
            long totalBytePerSec = getByteRate();
           
            // writing headers
            writeWaveFileHeader(
                    fos,
                    totalSize,
                    totalDataLen,
                    waveSampleRate,
                    totalBytePerSec);
            // reading first part of first file
            fis.getChannel().transferTo(HEADERS_SIZE, position1 - 2L, fos.getChannel());
            // writing second file in middle 
            fis2.getChannel().transferTo(HEADERS_SIZE, sizeFileTwo, fos.getChannel());
            // reading last part of first file
            fis.getChannel().transferTo(position1 - 2L + HEADERS_SIZE, sizeFileThree, fos.getChannel());
            // Closing here lets a close failure surface before the path is returned; the finally
            // block closes the streams again, which has no effect on a stream already closed.
            try {
                fis.close();
                fis2.close();
                fos.close();
            } catch (IOException e) {
                throw new WavFileHelperException("wavfilehelper.close.error");
            }
            result = modifiedFile;
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is caught before its superclass IOException, so a file that
            // cannot be opened gets its own message key.
            throw new WavFileHelperException("wavfilehelper.file.not.found.error");
        } catch (IOException ioe) {
            throw new WavFileHelperException("wavfilehelper.write.wav.data.error");
        } finally {
            // Runs on success and failure alike, releasing whichever streams were opened before an
            // error.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    throw new WavFileHelperException("wavfilehelper.close.error");
                }
            }
            if (fis2 != null) {
                try {
                    fis2.close();
                } catch (IOException e) {
                    throw new WavFileHelperException("wavfilehelper.close.error");
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    throw new WavFileHelperException("wavfilehelper.close.error");
                }
            }
        }
        return result;
    }
  
    /**
     * Removes the audio between two millisecond positions, given in either order, and returns the
     * result's path, fileName plus ".wav.bak". Data before the lower offset and from the higher
     * offset to the end is kept, so equal positions copy the whole data. A null position throws
     * NullPointerException when it is unboxed in the comparison.
     */
    public static String deletePartOfFile(
            String fileName, 
            Long startPosition, 
            Long endPosition) throws WavFileHelperException {
    	
        Long startPositionInMillisecond = startPosition;
        Long endPositionInMillisecond = endPosition;
        // swap the positions if they were given in reverse order
        if (endPositionInMillisecond < startPositionInMillisecond) {
            startPositionInMillisecond = endPosition;
            endPositionInMillisecond = startPosition;
        }
        String result = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        String pathRootFileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

        try {
            // file being read
            fis = new FileInputStream(pathRootFileDir + fileName + ".wav");
            // new modified file
            String modifiedFile = pathRootFileDir + fileName + ".wav.bak";
            // The output file exists from here on, so it stays behind, empty, if a check below
            // fails.
            fos = new FileOutputStream(modifiedFile);
           
            long sizeFile = fis.getChannel().size() - HEADERS_SIZE;
            // positions are in milliseconds, converted here to byte offsets
            Long startPositionInByte = makeItEven(BigDecimal.valueOf(startPositionInMillisecond)
                    .multiply(BigDecimal.valueOf(getNbrBytePerSec()))
                    .divide(BigDecimal.valueOf(MILLISECOND), RoundingMode.HALF_UP).longValue());
            // Example at 16000 bytes per second: 250 ms to 750 ms gives offsets 4000 and 12000
            // under HALF_UP rounding, so 8000 bytes are removed.
            Long endPositionInByte = makeItEven(BigDecimal.valueOf(endPositionInMillisecond)
                    .multiply(BigDecimal.valueOf(getNbrBytePerSec()))
                    .divide(BigDecimal.valueOf(MILLISECOND), RoundingMode.HALF_UP).longValue());
            Long toRemove = endPositionInByte - startPositionInByte;

            // Equality with sizeFile is allowed: an end exactly at the data end gives an empty
            // tail copy.
            if (sizeFile < startPositionInByte || sizeFile < endPositionInByte) {
                throw new WavFileHelperException("wavfilehelper.position.too.big.error");
            } else {
                // With 32000 data bytes and the range above, 24000 bytes remain, and the RIFF size
                // is 24000 + 44 - 8 = 24036.
                long totalSize = sizeFile - toRemove;
                long totalDataLen = totalSize + HEADERS_SIZE - 8L;
                long waveSampleRate = getSampleRate();
                long totalBytePerSec = getByteRate();

                writeWaveFileHeader(
                        fos,
                        totalSize,
                        totalDataLen,
                        waveSampleRate,
                        totalBytePerSec);
                // getting start position file 
                fis.getChannel().transferTo(HEADERS_SIZE, startPositionInByte, fos.getChannel());
                // getting end position file 
                fis.getChannel().transferTo(endPositionInByte + HEADERS_SIZE, sizeFile - endPositionInByte, fos.getChannel());
                try {
                    fis.close();
                    fos.close();
                } catch (IOException e) {
                    throw new WavFileHelperException("wavfilehelper.close.error");
                }
                result = modifiedFile;
            
            }
        } catch (FileNotFoundException fnfe) {
            throw new WavFileHelperException("wavfilehelper.file.not.found.error");
        } catch (IOException ioe) {
            throw new WavFileHelperException("wavfilehelper.write.wav.data.error");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    throw new WavFileHelperException("wavfilehelper.close.error");
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    throw new WavFileHelperException("wavfilehelper.close.error");
                }
            }
        }
        return result;
    }
  
    /**
     * Keeps only the data before startPosition milliseconds, writes it to fileName plus ".wav.bak"
     * and returns that path.
     */
    public static String deletePartOfFile(String fileName, Long startPosition) throws WavFileHelperException {
        String result = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        String pathRootFileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        try {
            fis = new FileInputStream(pathRootFileDir + fileName + ".wav");
            // fichier modifié
            String modifiedFile = pathRootFileDir + fileName + ".wav.bak";
            fos = new FileOutputStream(modifiedFile);
            long providedDataSize = fis.getChannel().size() - HEADERS_SIZE;
            // position in milliseconds, converted here to a byte offset
            Long positionSelected = makeItEven(BigDecimal.valueOf(startPosition * getNbrBytePerSec()).divide(BigDecimal.valueOf(MILLISECOND), RoundingMode.HALF_UP).longValue());
            // At 16000 bytes per second, 500 ms gives offset 8000, which must not exceed the data
            // size; equality keeps the whole data.
            if (providedDataSize < positionSelected) {
                throw new WavFileHelperException("wavfilehelper.position.too.big.error");
            } else {
                // The new data chunk is exactly the kept prefix.
                long totalSize = positionSelected;
                long totalDataLen = totalSize + HEADERS_SIZE - 8L;
                long waveSampleRate = getSampleRate();
                long totalBytePerSec = getByteRate();
                writeWaveFileHeader(
                        fos,
                        totalSize,
                        totalDataLen,
                        waveSampleRate,
                        totalBytePerSec);
                // keeping data up to the selected position
                fis.getChannel().transferTo(HEADERS_SIZE, positionSelected, fos.getChannel());
                try {
                    fis.close();
                    fos.close();
                } catch (IOException e) {
                    throw new WavFileHelperException("wavfilehelper.close.error");
                }
                result = modifiedFile;
            }
        } catch (FileNotFoundException fnfe) {
            throw new WavFileHelperException("wavfilehelper.file.not.found.error");
        } catch (IOException ioe) {
            throw new WavFileHelperException("wavfilehelper.write.wav.data.error");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    throw new WavFileHelperException("wavfilehelper.close.error");
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    throw new WavFileHelperException("wavfilehelper.close.error");
                }
            }
        }
        return result;
    }
  
    /**
     * Reads the "samplerate" preference, stored as a string, falling back to
     * ApplicationConstants.WAVFILE_RECORDER_SAMPLERATE; a non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    public static int getSampleRate() {
    	String sampleRate = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getString("samplerate", String.valueOf(ApplicationConstants.WAVFILE_RECORDER_SAMPLERATE));
        return Integer.parseInt(sampleRate);
    }

    /**
     * Sample rate × 16 bits × 1 channel / 8: 44100 Hz gives 88200 bytes per second.
     */
    public static long getByteRate() {
    	final short CHANNELS = 1;
    	final short BITS_PER_SAMPLE = 16;
        return getSampleRate() * BITS_PER_SAMPLE * CHANNELS / 8;
    }
}
