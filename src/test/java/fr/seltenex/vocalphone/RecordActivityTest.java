/*
 * Drives RecordActivity_ under Robolectric with a scripted microphone (Mic) and the DicteeFixture
 * helpers. It checks that takes land in dicttemp.wav at the cursor, and that the cursor buttons,
 * pins and scissors, priority, push-to-talk and the barcode scan behave as expected. It also
 * checks the end-of-dictation choices and their effect on the stored row and the WAV files. Every
 * test opens the activity through open(), which keeps it in a. That lets tearDown stop the player
 * loop and release the microphone before waiting for background work.
 */
package fr.seltenex.vocalphone;

import static fr.seltenex.vocalphone.DicteeFixture.*;
import static java.util.Arrays.copyOfRange;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.ImageView;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.util.Arrays;
import java.util.List;

import fr.seltenex.vocalphone.dao.DicteeDao;
import fr.seltenex.vocalphone.models.Dictee;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    /**
     * Set by open(); it stays null in a test that opens nothing, which tearDown checks.
     */
    private RecordActivity_ a;
    private Mic mic;

    @Before
    public void setUp() {
        DicteeFixture.setUp();
        mic = new Mic();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (a != null) a.mediaPlayer = null;   // ends the app's player polling loop
        // The microphone is released and background work settled after the player is cleared, so
        // no loop from this test runs into the next.
        mic.release();
        Background.settle();
    }

    private RecordActivity_ open(Dictee d) {
        // The dictation travels as the "dictee" extra, and setup() takes the activity through
        // create, start and resume.
        return a = Robolectric.buildActivity(RecordActivity_.class, new Intent().putExtra("dictee", d)).setup().get();
    }

    private RecordActivity_ openOneSecond() throws Exception {
        // A stored draft holding BYTES_PER_SEC bytes of audio, which the activity shows as 1000 ms
        // of progress.
        return open(stored("D", Dictee.DRAFT, null, samples(BYTES_PER_SEC, 5), 0));
    }

    private byte[] record(int buffers, int seed) throws Exception {
        return record(mic.take(buffers * mic.buffer, seed));
    }

    /**
     * Record arms, the first play click starts the take, and the test waits until the microphone
     * has handed over all of it. The second play click stops it. The looper is idled so the work
     * posted at the stop has written the WAV before the caller reads it.
     */
    private byte[] record(byte[] take) throws Exception {
        a.btnRecord.performClick();   // arm
        a.btnPlay.performClick();
        mic.awaitTaken();
        a.btnPlay.performClick();
        mic.release();
        shadowOf(Looper.getMainLooper()).idle();
        return take;
    }

    private void cursorTo(int ms) {
        // Each DPAD_LEFT press moves the progress back by one key step; the assertion fails if a
        // step jumps past ms instead of landing on it.
        while (a.progressBar.getProgress() > ms)
            a.progressBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(ms, a.progressBar.getProgress());
    }

    private static int res(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    static void touch(View v, int action) {
        // A bare event at (0,0) with zero times; only the action matters to the buttons.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void recordThenStopWritesTheSamples() throws Exception {
        open(new Dictee());
        byte[] take = record(mic.take(3 * mic.buffer - 100, 1));   // the last read is short
        // For a new dictation the file holds exactly the take, short last read included.
        assertArrayEquals(take, wavData("dicttemp.wav"));
    }

    @Test
    public void stopKeepsWhatTheLastReadGivesThenDropsTheRawFile() throws Exception {
        open(new Dictee());
        mic.tail = samples(100, 2);   // still held by the microphone at the stop
        byte[] take = record(1, 1);
        // The bytes the microphone still held at the stop follow the take, and the raw file is
        // removed once the WAV is written.
        assertArrayEquals(concat(take, samples(100, 2)), wavData("dicttemp.wav"));
        assertFalse(file("record_temp.raw").exists());
    }

    @Test
    public void aLaterTakeGoesInAtTheCursor() throws Exception {
        openOneSecond();
        byte[] audio = wavData("dicttemp.wav");
        cursorTo(500);
        byte[] take = record(1, 9);
        // 500 ms = byte 11025, rounded up to a sample
        assertArrayEquals(concat(copyOfRange(audio, 0, 11026), take, copyOfRange(audio, 11026, audio.length)), wavData("dicttemp.wav"));
    }

    @Test
    public void backFromTheInstructionATakeGoesInAtTheDictationsEnd() throws Exception {
        Dictee d = stored("D", Dictee.DRAFT, null, samples(BYTES_PER_SEC, 5), 0);
        d.setDureeInstruction(1);
        // The instruction has its own "-i.wav" file, beside the dictation's own WAV file.
        wav(d.getId() + "-i.wav", samples(BYTES_PER_SEC / 2, 3));   // a 0.5 s instruction
        byte[] audio = wavData(d.getId() + ".wav");
        open(d).btnInsDic.performClick();   // the instruction step, played then paused
        // Play, then pause, so the instruction step is left paused before switching back.
        a.btnPlay.performClick();
        a.btnPlay.performClick();
        a.btnInsDic.performClick();   // back to the dictation, its cursor at its end
        shadowOf(Looper.getMainLooper()).idle();
        byte[] take = record(1, 9);
        // The take is appended after the whole one-second dictation rather than inserted inside
        // it.
        assertArrayEquals(concat(audio, take), wavData("dicttemp.wav"));
    }

    @Test
    public void playThenPause() throws Exception {
        openOneSecond();
        a.btnPlay.performClick();
        // One button toggles: the first click starts the player, the second pauses it.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.mediaPlayer).getState());
        a.btnPlay.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(a.mediaPlayer).getState());
    }

    // Holds the button for the given steps of the app's loop (each grows fastFactor by 250).
    private void hold(View button, int steps) throws InterruptedException {
        float from = a.fastFactor;
        touch(button, MotionEvent.ACTION_DOWN);
        // A 10 s deadline keeps a stalled loop from hanging the test. fastFactor is raised by the
        // app's loop on another thread, and the wait polls it.
        long end = System.currentTimeMillis() + 10000;
        while (a.fastFactor < from + steps * 250 && System.currentTimeMillis() < end)
            Thread.sleep(1);
        touch(button, MotionEvent.ACTION_UP);
        // The background step after the release is allowed to finish before the caller asserts the
        // position.
        Background.settle();
    }

    @Test
    public void rewindThenAdvance() throws Exception {
        openOneSecond();
        hold(a.btnReward, 4);   // 1 + 251 + 501 + 751 ms back from 1000: stops at 0
        assertEquals("00:00", a.lbl_posCursor.getText().toString());
        hold(a.btnAvance, 3);   // 100 + 350 + 600 ms on: stops at the end
        // Advancing is clamped at the end of the one-second audio.
        assertEquals(1000, a.progressBar.getProgress());
    }

    @Test
    public void twoPinsAndScissorsCut() throws Exception {
        openOneSecond();
        byte[] audio = wavData("dicttemp.wav");
        ImageView pin = a.findViewById(R.id.btnPin);
        // The pins are placed out of order, 750 ms then 250 ms; the cut still spans from the
        // earlier to the later one.
        cursorTo(750);
        pin.performClick();
        cursorTo(250);
        pin.performClick();
        // Once two pins are set, the pin button shows the remove icon.
        assertEquals(R.drawable.pin_del, res(pin.getDrawable()));
        a.findViewById(R.id.btnCisor).performClick();
        // 250 ms and 750 ms fall at bytes 5514 and 16538 (rounded up to a sample)
        assertArrayEquals(concat(copyOfRange(audio, 0, 5514), copyOfRange(audio, 16538, audio.length)), wavData("dicttemp.wav"));
    }

    @Test
    public void priorityNormalHigh() throws Exception {
        openOneSecond();
        // Each click toggles between "Normale" and "Haute"; the red icon marks high priority.
        a.btnPriorite.performClick();
        assertEquals("Haute", a.dictee.getPriorite());
        assertEquals(R.drawable.ic_attention_rouge, res(a.btnPriorite.getDrawable()));
        a.btnPriorite.performClick();
        assertEquals("Normale", a.dictee.getPriorite());
    }

    @Test
    public void pushToTalk() throws Exception {
        pref("pushToTalk", true);
        open(new Dictee());
        byte[] take = mic.take(2 * mic.buffer, 4);
        // With push-to-talk on, holding the record button records and lifting it stops; no play
        // clicks are needed.
        touch(a.btnRecord, MotionEvent.ACTION_DOWN);
        mic.awaitTaken();
        touch(a.btnRecord, MotionEvent.ACTION_UP);
        assertArrayEquals(take, wavData("dicttemp.wav"));
    }

    @Test
    public void flashcodeFillsTheIdentifier() throws Exception {
        pref("scanner", true);
        Dictee d = new Dictee();
        d.setTitre("Lettre");
        open(d).flashcode.performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Returns the result the scanner would send, with the code in the "SCAN_RESULT" extra.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A12"));
        assertEquals("A12", a.dictee.getIndentValue());
        // The title shows the identifier, then " / ", then the dictation's title.
        assertEquals("A12 / Lettre", a.getTitle().toString());
    }

    private List<CharSequence> end(int choice) {
        // Picks the dialog item by its text, not its position, and returns the items so tests can
        // check how many were offered.
        a.btnEOL.performClick();
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<CharSequence> items = Arrays.asList(d.getItems());
        d.clickOnItem(items.indexOf(a.getString(choice)));
        shadowOf(Looper.getMainLooper()).idle();
        return items;
    }

    private static Dictee row(int id) {
        // Reads the row afresh from the database; it is null once the dictation has been deleted.
        return new DicteeDao(db()).findById(id);
    }

    @Test
    public void withAudioSendStoresItToSend() throws Exception {
        int id = openOneSecond().dictee.getId();
        // With audio, the end dialog offers three choices, and sending is picked.
        assertEquals(3, end(R.string.send_dictee).size());
        assertEquals(Dictee.TO_SEND, (int) row(id).getEnvoi());
        // The one-second take is moved into the file named after the row id, and the temporary
        // file goes.
        assertEquals(BYTES_PER_SEC, wavData(id + ".wav").length);
        assertFalse(file("dicttemp.wav").exists());
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutAudioBackOffersCancelOrDraft() {
        open(new Dictee()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Without audio only cancel and draft are offered, so item 1 keeps a draft.
        assertEquals(Arrays.asList(a.getString(R.string.cancel_dictee), a.getString(R.string.pause_dictee)), Arrays.asList(d.getItems()));
        d.clickOnItem(1);
        assertEquals(Dictee.DRAFT, (int) new DicteeDao(db()).getAll().get(0).getEnvoi());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aDraftWithAWorktypeAndNoAuthorIsStored() {
        Dictee d = new Dictee();
        d.setWorktype("Lettre");   // no worktype gives its secretary, and there is no author
        open(d).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // draft
        assertEquals("Lettre", new DicteeDao(db()).getAll().get(0).getWorktype());
    }

    @Test
    public void draftThenCancel() throws Exception {
        int id = openOneSecond().dictee.getId();
        // The take goes to the instruction; 5 buffers make 1.25 s.
        a.btnInsDic.performClick();   // the instruction step
        byte[] take = record(5, 2);   // 1.25 s
        end(R.string.pause_dictee);
        Dictee d = row(id);
        // Durations are stored in whole seconds: 1 for the 1 s dictation, and 1 for the 1.25 s
        // instruction.
        assertEquals(Dictee.DRAFT + " 1 1", d.getEnvoi() + " " + d.getDureeDictee() + " " + d.getDureeInstruction());
        assertArrayEquals(take, wavData(id + "-i.wav"));
        // A draft keeps the working file so it can be reopened.
        assertTrue(file("dicttemp.wav").exists());
        open(d);   // reopened, then cancelled: the dictation and its files go
        end(R.string.cancel_dictee);
        assertNull(row(id));
        assertFalse(file(id + ".wav").exists() || file(id + "-i.wav").exists());
    }

    @Test
    public void validateBeforeSendGoesThroughTheParameters() throws Exception {
        pref("validateBeforeSend", true);
        // User 7 is stored first, matching the 7 handed to stored().
        user(7, "doc");
        int id = open(stored("D", Dictee.DRAFT, 7, samples(BYTES_PER_SEC, 5), 0)).dictee.getId();
        end(R.string.send_dictee);
        // With validation on, sending only opens the parameter screen, and the row stays a draft
        // until that screen returns.
        assertEquals(Dictee.DRAFT, (int) row(id).getEnvoi());
        ShadowActivity.IntentForResult param = shadowOf(a).getNextStartedActivityForResult();
        DicteeParamActivity_ p = Robolectric.buildActivity(DicteeParamActivity_.class, param.intent).setup().get();
        continuer(p);
        // The parameter screen's own result code and intent are fed back to the recorder, as the
        // system would.
        shadowOf(a).receiveResult(param.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEquals(Dictee.TO_SEND, (int) row(id).getEnvoi());
        assertTrue(a.isFinishing());
    }
}
