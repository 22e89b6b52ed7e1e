package fr.seltenex.vocalphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.androidannotations.api.BackgroundExecutor;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import fr.seltenex.vocalphone.dao.DicteeDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.SiteDao;
import fr.seltenex.vocalphone.dao.UserDao;
import fr.seltenex.vocalphone.helper.WavFileHelper;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.models.User;

/** Test fixtures: stored rows, WAV files, and the host's part of the microphone and the player. */
final class DicteeFixture {
    static final int RATE = 11025;
    static final int BYTES_PER_SEC = RATE * 2;
    private static final AtomicInteger running = new AtomicInteger();
    private static MySqliteHelper helper;

    /** A site (needed for MainActivity to stay open), the background executor to await, the player's media info. */
    static void setUp() {
        helper = MySqliteHelper.getInstance();
        Site site = new Site();
        site.setId(1);
        site.setName("local");
        site.setAddress("127.0.0.1:1");
        site.setType(Site.TYPE_FTP);
        site.setSelected(true);
        site.setShouldPurposeMail(false);
        new SiteDao(db()).insert(site);
        final ExecutorService pool = Executors.newCachedThreadPool();
        BackgroundExecutor.setExecutor(r -> {
            running.incrementAndGet();
            pool.execute(() -> { try { r.run(); } finally { running.decrementAndGet(); } });
        });
        // The player's host part: a WAV file's duration follows from its length.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                long data = new FileInputStream(fd).getChannel().size() - 44;
                String key = "wav:" + data;
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key),
                        new ShadowMediaPlayer.MediaInfo((int) (data * 1000 / BYTES_PER_SEC), 0));
                return key;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    static SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
        e.commit();
    }

    static User user(int id, String login) {
        User u = new User();
        u.setId(id);
        u.setLoginName(login);
        u.setRole("Auteur");
        new UserDao(db()).insert(u);
        return u;
    }

    /** Stores a dictation and, with audio, its file <id>.wav; returns it as read back. */
    static Dictee stored(String titre, int envoi, Integer idUser, byte[] audio, long dateHeure) throws IOException {
        Dictee d = new Dictee();
        d.setTitre(titre);
        d.setEnvoi(envoi);
        d.setIdUser(idUser);
        d.setPriorite("Normale");
        d.setDateHeure((double) dateHeure);
        d.setDureeDictee(audio == null ? 0 : audio.length / BYTES_PER_SEC);
        DicteeDao dao = new DicteeDao(db());
        dao.insert(d);
        d = dao.findById(dao.getHighestID());
        if (audio != null) wav(d.getId() + ".wav", audio);
        return d;
    }

    static byte[] samples(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + seed);
        return b;
    }

    static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    static void wav(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            WavFileHelper.writeWaveFileHeader(out, data.length, data.length + 36, RATE, BYTES_PER_SEC);
            out.write(data);
        }
    }

    /** The data of a WAV file, after checking that its header describes it. */
    static byte[] wavData(String name) throws IOException {
        byte[] all = Files.readAllBytes(file(name).toPath());
        assertTrue(name + " too short", all.length >= 44);
        assertTrue(new String(all, 0, 4).equals("RIFF") && new String(all, 8, 8).equals("WAVEfmt ") && new String(all, 36, 4).equals("data"));
        org.junit.Assert.assertEquals(all.length - 8, le(all, 4));
        org.junit.Assert.assertEquals(1, le(all, 20) & 0xffff);   // PCM
        org.junit.Assert.assertEquals(1, le(all, 22) & 0xffff);   // mono
        org.junit.Assert.assertEquals(RATE, le(all, 24));
        org.junit.Assert.assertEquals(BYTES_PER_SEC, le(all, 28));
        org.junit.Assert.assertEquals(all.length - 44, le(all, 40));
        return java.util.Arrays.copyOfRange(all, 44, all.length);
    }

    static int le(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's background tasks to end, then runs what they posted. */
    static void awaitBackground() {
        await(() -> running.get() == 0);
    }

    /**
     * The microphone's host part: hands out the given chunks, one per read of the app's buffer,
     * then holds the next read until released, as a device does until the recorder is stopped.
     */
    static final class Mic {
        final int buffer = AudioRecord.getMinBufferSize(RATE, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
        private final Semaphore given = new Semaphore(0);
        private final Semaphore release = new Semaphore(0);
        private byte[] pending = new byte[0];
        private int at;

        Mic() {
            ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    synchronized (Mic.this) {
                        if (at < pending.length) {
                            System.arraycopy(pending, at, data, offset, size);
                            at += size;
                            return size;
                        }
                    }
                    given.release();
                    try {
                        release.tryAcquire(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
            });
        }

        /** The samples of the next take: a whole number of the app's reads. */
        synchronized byte[] take(int chunks, int seed) {
            pending = samples(chunks * buffer, seed);
            at = 0;
            return pending;
        }

        /** Waits until the take has been read and written by the app's recording thread. */
        void awaitTaken() throws InterruptedException {
            assertTrue("take not read", given.tryAcquire(10, TimeUnit.SECONDS));
        }

        void release() {
            release.release();
        }
    }

    /** The view of the given tree that shows the given text. */
    static android.view.View byText(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = byText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
