package fr.seltenex.vocalphone;

import static fr.seltenex.vocalphone.DicteeFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fr.seltenex.vocalphone.models.Dictee;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private ActivityController<RecordActivity_> controller;
    private Mic mic;

    @Before
    public void setUp() {
        DicteeFixture.setUp();
        mic = new Mic();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.get().mediaPlayer = null;
        mic.release();
        awaitBackground();
    }

    private RecordActivity_ open(Dictee d) {
        Intent i = new Intent().putExtra("dictee", d);
        controller = Robolectric.buildActivity(RecordActivity_.class, i).setup();
        return controller.get();
    }

    private byte[] record(RecordActivity_ a, int chunks, int seed) throws Exception {
        byte[] take = mic.take(chunks, seed);
        a.btnRecord.performClick();   // arm
        a.btnPlay.performClick();     // record
        mic.awaitTaken();
        a.btnPlay.performClick();     // stop
        mic.release();
        shadowOf(Looper.getMainLooper()).idle();
        return take;
    }

    @Test
    public void recordThenStopWritesTheSamplesAsAWav() throws Exception {
        RecordActivity_ a = open(new Dictee());
        byte[] take = record(a, 3, 1);
        assertArrayEquals(take, wavData("dicttemp.wav"));
    }

    private void cursorTo(RecordActivity_ a, int ms) {
        while (a.progressBar.getProgress() > ms)
            a.progressBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(ms, a.progressBar.getProgress());
    }

    @Test
    public void aLaterTakeIsInsertedAtTheCursor() throws Exception {
        byte[] audio = samples(BYTES_PER_SEC, 5);   // 1 s
        Dictee d = stored("D", Dictee.DRAFT, null, audio, System.currentTimeMillis());
        RecordActivity_ a = open(d);
        assertEquals(1000, a.progressBar.getMax());
        cursorTo(a, 500);
        byte[] take = record(a, 1, 9);
        int at = 11026;   // 500 ms = 11025 bytes, on a sample boundary
        assertArrayEquals(concat(java.util.Arrays.copyOfRange(audio, 0, at), take, java.util.Arrays.copyOfRange(audio, at, audio.length)),
                wavData("dicttemp.wav"));
    }
}
