/*
 * Test fixture for the dictation tests; setUp must run first, because it takes the helper db()
 * uses, stores a selected FTP site, starts Background tracking and lets the player time WAV files.
 * stored and wav write rows and 11025 Hz 16-bit mono audio, wavData checks a header before
 * returning the samples, and Mic feeds the app's recorder.
 */
package fr.seltenex.vocalphone;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.*;

import fr.seltenex.vocalphone.dao.*;
import fr.seltenex.vocalphone.helper.WavFileHelper;
import fr.seltenex.vocalphone.models.*;

// Rows, WAV files, the host side of microphone and player.
final class DicteeFixture {
    /**
     * Two bytes per 16-bit mono sample, so 22050 bytes make one second.
     */
    static final int RATE = 11025, BYTES_PER_SEC = RATE * 2;
    private static MySqliteHelper helper;

    // A site (MainActivity needs one), tracked background tasks (Background), the player's media info.
    static void setUp() {
        helper = MySqliteHelper.getInstance();
        Site site = new Site();
        site.setAddress("127.0.0.1:1");
        site.setType(Site.TYPE_FTP);
        site.setSelected(true);
        new SiteDao(db()).insert(site);
        Background.track();
        // A WAV file's duration follows from its length.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // The duration comes from the bytes after the 44-byte header: a 44144-byte file
                // holds 44100, and 44100 * 1000 / 22050 = 2000 ms. Files with equal data lengths
                // share one key, and so one media info.
                long data = new FileInputStream(fd).getChannel().size() - 44;
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("wav:" + data),
                        new ShadowMediaPlayer.MediaInfo((int) (data * 1000 / BYTES_PER_SEC), 0));
                return "wav:" + data;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    static SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit();
        // Any value that is not a Boolean is cast to String, so other types throw
        // ClassCastException.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
        e.commit();
    }

    static void user(int id, String login) {
        User u = new User();
        u.setId(id);
        u.setLoginName(login);
        u.setRole("Auteur");
        new UserDao(db()).insert(u);
    }

    static Dictee stored(String titre, int envoi, Integer idUser, byte[] audio, long date) throws IOException {
        Dictee d = new Dictee();
        d.setTitre(titre);
        d.setEnvoi(envoi);
        d.setIdUser(idUser);
        d.setDateHeure((double) date);
        d.setPriorite("Normale");
        // Whole seconds, truncated: 33075 bytes give 1, and no audio gives 0.
        d.setDureeDictee(audio == null ? 0 : audio.length / BYTES_PER_SEC);
        DicteeDao dao = new DicteeDao(db());
        dao.insert(d);
        // Reads the row back by the highest id to learn the id the insert gave it, which names the
        // WAV file.
        d = dao.findById(dao.getHighestID());
        if (audio != null) wav(d.getId() + ".wav", audio);
        return d;
    }

    static byte[] samples(int n, int seed) {
        byte[] b = new byte[n];
        // The byte value wraps modulo 256: seed 3 gives 3, 10, 17, and so on, and index 37 gives
        // 262, stored as 6.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + seed);
        return b;
    }

    static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    static void wav(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            // The RIFF size passed is the data length plus 36, which is the 44-byte header minus
            // the 8 bytes in front of that field.
            WavFileHelper.writeWaveFileHeader(out, data.length, data.length + 36, RATE, BYTES_PER_SEC);
            out.write(data);
        }
    }

    // The data of a WAV file, once its header (little-endian) is seen to describe it.
    static byte[] wavData(String name) throws IOException {
        // In the check below, pairs of 16-bit fields are read as one int: PCM 1 with 1 channel
        // gives 1 + 65536 = 65537, and block align 2 with 16 bits gives 2 + 16 * 65536 = 1048578.
        byte[] b = Files.readAllBytes(file(name).toPath());
        // RIFF size, PCM mono, rate, byte rate, block align 2 and 16 bits, data size
        assertEquals("RIFF WAVEfmt data " + (b.length - 8) + " 65537 11025 22050 1048578 " + (b.length - 44),
                new String(b, 0, 4) + " " + new String(b, 8, 8) + new String(b, 36, 4) + " " + le(b, 4) + " " + le(b, 20) + " " + le(b, 24) + " " + le(b, 28) + " " + le(b, 32) + " " + le(b, 40));
        return Arrays.copyOfRange(b, 44, b.length);
    }

    private static int le(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static void continuer(android.app.Activity p) {   // the parameters screen's last button
        // Goes through the content frame's first child, the activity's own layout, and clicks that
        // layout's last child.
        ViewGroup root = (ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
    }

    // The microphone: hands out a take, up to one app buffer per read, then holds the next read until
    // released or, as a device does, until the recorder stops; that read then gives the tail, 100 ms later.
    static final class Mic {
        final int buffer = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        /**
         * taken gets a permit each time a read finds the take used up; release lets one held read
         * end.
         */
        private final Semaphore taken = new Semaphore(0), release = new Semaphore(0);
        private volatile byte[] take = new byte[0];
        volatile byte[] tail = new byte[0];
        private int at;

        Mic() {
            ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    if (at < take.length) {
                        // At most size bytes per read: a 5000-byte take read with size 2048 comes
                        // out as 2048, 2048 and 904.
                        int n = Math.min(size, take.length - at);
                        System.arraycopy(take, at, data, offset, n);
                        at += n;
                        return n;
                    }
                    taken.release();
                    try {
                        // Polls every 5 ms for up to 2000 rounds, about 10 s, while the recorder
                        // is still recording; a release ends the read with an error code.
                        for (int i = 0; i < 2000 && rec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING; i++)
                            if (release.tryAcquire(5, TimeUnit.MILLISECONDS)) return AudioRecord.ERROR_INVALID_OPERATION;
                        byte[] t = tail;
                        // The tail is given out once: it is cleared before use, so a later read
                        // without a new tail ends with an error code.
                        tail = new byte[0];
                        if (t.length == 0) return AudioRecord.ERROR_INVALID_OPERATION;
                        Thread.sleep(100);
                        // The copy is not bounded by size, so a tail must fit in the read's
                        // buffer.
                        System.arraycopy(t, 0, data, offset, t.length);
                        return t.length;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
            });
        }

        byte[] take(int bytes, int seed) {
            // Restarts at the front of the new take and returns its bytes, so the test can compare
            // them with what the app wrote.
            at = 0;
            return take = samples(bytes, seed);
        }

        // The app has read and written the whole take.
        void awaitTaken() throws InterruptedException {
            // Waits up to 10 s for one permit, so each call matches one read that found the take
            // used up.
            assertTrue("take not read", taken.tryAcquire(10, TimeUnit.SECONDS));
        }

        void release() {
            release.release();
        }
    }
}
