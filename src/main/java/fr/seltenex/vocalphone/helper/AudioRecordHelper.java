/*
 * Records 16-bit mono PCM from the microphone into a WAV file under external storage and offers a
 * rough loudness level while recording runs. startRecording opens an AudioRecord and starts a
 * writer thread. That thread streams raw bytes to a temp file and keeps the latest bytes in a ring
 * buffer that getVolume reads. stopRecording clears the flag, waits for the thread, wraps the raw
 * file in a WAV header under the final name, and deletes the temp file.
 */
package fr.seltenex.vocalphone.helper;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

import fr.seltenex.vocalphone.ApplicationConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class AudioRecordHelper {

	private AudioRecord recorder = null;
	private int bufferSize = 0;
	private Thread recordingThread = null;
	/**
	 * Volatile so the writer thread sees the false written by stopRecording and leaves its read
	 * loop.
	 */
	private volatile boolean isRecording = false;
	private String finalName = null;

	int samplerate = ApplicationConstants.WAVFILE_RECORDER_SAMPLERATE;

	private int samplePos = 0;
	/**
	 * Ring buffer of the most recently read bytes, samplerate bytes long, which is half a second
	 * of 16-bit mono audio; samplePos is the next write index.
	 */
	private byte[] lastSamples = null;

	public AudioRecordHelper() {
		samplerate = WavFileHelper.getSampleRate();
		bufferSize = AudioRecord.getMinBufferSize(samplerate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		lastSamples = new byte[samplerate];

		for (int i = 0; i < lastSamples.length; ++i) {
			lastSamples[i] = 0;
		}
	}

	public void startRecording(String finalName , AudioRecord.OnRecordPositionUpdateListener listener) {
		this.finalName = finalName;
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		recorder.setPositionNotificationPeriod(samplerate / 4); // 0.25s
		recorder.setRecordPositionUpdateListener(listener);
		
		if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
			recorder.startRecording();

		isRecording = true;
		// start a thread to write the audio data
		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				writeAudioDataToFile();
			}
		}, "AudioRecorder Thread");
		recordingThread.start();
	}

	public void stopRecording() 	{
		if (null != recorder) {
			// Order matters here: the flag is cleared and the recorder stopped before join, so the
			// writer's read returns and the temp file is closed before copyWaveFile reads it.
			isRecording = false;
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				recorder.stop();
			}
			// wait for the writer thread to end its read loop and close the temp file
			try {
				recordingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			recorder.release();
			recorder = null;
			recordingThread = null;
		}
		
		//clear the sound buffer
		for (int i = 0; i < lastSamples.length; ++i) {
			lastSamples[i] = 0;
		}
		
		// Runs even when no recorder was active; the raw temp file becomes finalName plus ".wav"
		// under external storage and is then removed.
		copyWaveFile(getTempFilename(), getFilename(), bufferSize);
		deleteFile(getTempFilename());

	}

	/**
	 * Runs on the writer thread. It opens record_temp.raw at the external storage root, creating
	 * it if needed, then loops until isRecording is false, appending each chunk to the file and
	 * the ring buffer. If the stream cannot be opened, nothing is read.
	 */
	private void writeAudioDataToFile() {
		byte data[] = new byte[bufferSize];
		String filename = getTempFilename();
		FileOutputStream os = null;

		try {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			File file = new File(path, filename);

			if (!file.exists()) {
				try {	                   
					file.createNewFile(); // 创建文件
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			os = new FileOutputStream(file.getAbsolutePath());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		int read = 0;
		if (null != os) {

			while (isRecording && null != lastSamples) {
				read = recorder.read(data, 0, bufferSize);

				if (AudioRecord.ERROR_INVALID_OPERATION != read && read >= 0) {

					if (null != lastSamples) {
						//update the sound changes
						if (samplePos+read < lastSamples.length) {
							System.arraycopy(data, 0, lastSamples, samplePos, read);
							samplePos += read;
						} else {
							// Wraps the chunk around the ring. With a length of 8000, samplePos
							// 7900 and read 200, 100 bytes fill the tail, 100 go to the start, and
							// samplePos becomes 100.
							int sz = lastSamples.length - samplePos;
							System.arraycopy(data, 0, lastSamples, samplePos, sz);

							int rest = read - sz;
							System.arraycopy(data, sz, lastSamples, 0, rest);
							samplePos = rest;
						}
					}
					try {
						os.write(data, 0, read);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

			try {
				os.flush();
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	private String getFilename()	{
		return (finalName+".wav");
	}

	private String getTempFilename() {
		return "record_temp.raw";
	}

	private static void deleteFile(String fileName) {
		new File(Environment.getExternalStorageDirectory(), fileName).delete();
	}

	/**
	 * Writes the WAV header, then copies the raw file in bufferSize chunks; both paths are
	 * relative to the external storage root. totalDataLen is the RIFF chunk size, which is the
	 * audio length plus the 36 remaining header bytes: for example, 88200 bytes of audio give
	 * 88236.
	 */
	private static void copyWaveFile(String inFilename,String outFilename, int bufferSize) {
		FileInputStream in = null;
		FileOutputStream out = null;
		long totalAudioLen = 0;
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = WavFileHelper.getSampleRate();
		long byteRate = WavFileHelper.getByteRate();		
		byte[] data = new byte[bufferSize];

		try {
			String basePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
	                    
			in = new FileInputStream(basePath+inFilename);
			out = new FileOutputStream(basePath+outFilename);
			totalAudioLen = in.getChannel().size();
			totalDataLen = totalAudioLen + 36;

			WavFileHelper.writeWaveFileHeader(out, totalAudioLen, totalDataLen,longSampleRate, byteRate);

			int read;
			while ((read = in.read(data)) != -1) {
				out.write(data, 0, read);
			}

			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Root mean square of the ring buffer bytes: each byte is squared, the sum is averaged over
	 * the buffer length, and the integer square root is returned, so a cleared buffer yields 0.
	 */
	public int getVolume() {
		int index;
		int nValue = 0;
		for(index = 0; index < lastSamples.length; ++index) {
			nValue += lastSamples[index]*lastSamples[index];
		}
		
		return (int)Math.sqrt((double)nValue/lastSamples.length);
	}
}
