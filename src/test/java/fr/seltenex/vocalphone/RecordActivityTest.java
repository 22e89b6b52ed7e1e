package fr.seltenex.vocalphone;

import static fr.seltenex.vocalphone.DicteeFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import fr.seltenex.vocalphone.dao.DicteeDao;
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

    private RecordActivity_ openOneSecond() throws Exception {
        return open(stored("D", Dictee.DRAFT, null, samples(BYTES_PER_SEC, 5), System.currentTimeMillis()));
    }

    private static int bg(android.view.View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static void touch(android.view.View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void playThenPause() throws Exception {
        RecordActivity_ a = openOneSecond();
        a.btnPlay.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.mediaPlayer).getState());
        assertEquals(R.drawable.play_pause_btn_p, bg(a.btnPlay));
        a.btnPlay.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(a.mediaPlayer).getState());
        assertEquals(R.drawable.play_pause_btn, bg(a.btnPlay));
    }

    /** Holds the button until the app's loop has made the given number of steps (each step grows fastFactor by 250). */
    private static void hold(RecordActivity_ a, android.view.View button, int steps) throws InterruptedException {
        float from = a.fastFactor;
        touch(button, MotionEvent.ACTION_DOWN);
        long end = System.currentTimeMillis() + 10000;
        while (a.fastFactor < from + steps * 250 && System.currentTimeMillis() < end)
            Thread.sleep(1);
        touch(button, MotionEvent.ACTION_UP);
        awaitBackground();
    }

    @Test
    public void rewindThenAdvanceMoveTheCursorWithinTheAudio() throws Exception {
        RecordActivity_ a = openOneSecond();
        hold(a, a.btnReward, 4);   // 1 + 251 + 501 + 751 ms back from 1000: stops at 0
        assertEquals(0, a.progressBar.getProgress());
        assertEquals("00:00", a.lbl_posCursor.getText().toString());
        hold(a, a.btnAvance, 3);   // 100 + 350 + 600 ms on: stops at the end
        assertEquals(1000, a.progressBar.getProgress());
        assertEquals("00:01", a.lbl_posCursor.getText().toString());
    }

    @Test
    public void theInstructionStepRecordsIntoItsOwnFile() throws Exception {
        RecordActivity_ a = openOneSecond();
        a.btnInsDic.performClick();
        assertEquals(R.drawable.btn_insdic_ins, bg(a.btnInsDic));
        byte[] take = record(a, 2, 3);
        assertArrayEquals(take, wavData("insttemp.wav"));
        a.btnInsDic.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:01", a.lbl_tempsRecord.getText().toString());
        assertEquals(BYTES_PER_SEC, wavData("dicttemp.wav").length);
    }

    @Test
    public void twoPinsAndTheScissorsCutTheAudioBetweenThem() throws Exception {
        RecordActivity_ a = openOneSecond();
        byte[] audio = wavData("dicttemp.wav");
        cursorTo(a, 750);
        a.findViewById(R.id.btnPin).performClick();
        cursorTo(a, 250);
        a.findViewById(R.id.btnPin).performClick();
        assertEquals(R.drawable.pin_del, shadowOf(((android.widget.ImageView) a.findViewById(R.id.btnPin)).getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.btnCisor).performClick();
        // 250 ms and 750 ms fall at bytes 5514 and 16538 (rounded up to a sample)
        assertArrayEquals(concat(java.util.Arrays.copyOfRange(audio, 0, 5514), java.util.Arrays.copyOfRange(audio, 16538, audio.length)),
                wavData("dicttemp.wav"));
    }

    @Test
    public void thePriorityButtonSwitchesBetweenNormalAndHigh() throws Exception {
        RecordActivity_ a = openOneSecond();
        a.btnPriorite.performClick();
        assertEquals("Haute", a.dictee.getPriorite());
        assertEquals(R.drawable.ic_attention_rouge, shadowOf(a.btnPriorite.getDrawable()).getCreatedFromResId());
        a.btnPriorite.performClick();
        assertEquals("Normale", a.dictee.getPriorite());
        assertEquals(R.drawable.ic_attention_blanc, shadowOf(a.btnPriorite.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pushToTalkRecordsWhileTheButtonIsHeld() throws Exception {
        pref("pushToTalk", true);
        RecordActivity_ a = open(new Dictee());
        byte[] take = mic.take(2, 4);
        touch(a.btnRecord, MotionEvent.ACTION_DOWN);
        mic.awaitTaken();
        touch(a.btnRecord, MotionEvent.ACTION_UP);
        mic.release();
        assertArrayEquals(take, wavData("dicttemp.wav"));
    }

    @Test
    public void theFlashcodeFillsTheIdentifierAndTheTitleFollows() throws Exception {
        pref("scanner", true);
        Dictee d = new Dictee();
        d.setTitre("Lettre");
        RecordActivity_ a = open(d);
        assertEquals(android.view.View.VISIBLE, a.flashcode.getVisibility());
        a.flashcode.performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(a).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A12"));
        assertEquals("A12", a.dictee.getIndentValue());
        assertEquals("A12 / Lettre", a.getTitle().toString());
    }

    /** Ends the recording (EOL) and gives the offered choices; clicks the one asked. */
    private static java.util.List<String> end(RecordActivity_ a, String choice) {
        a.btnEOL.performClick();
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        java.util.List<String> items = new java.util.ArrayList<>();
        for (CharSequence c : d.getItems()) items.add(c.toString());
        d.clickOnItem(items.indexOf(a.getString(choice.equals("send") ? R.string.send_dictee : choice.equals("draft") ? R.string.pause_dictee : R.string.cancel_dictee)));
        shadowOf(Looper.getMainLooper()).idle();
        return items;
    }

    private static Dictee row(int id) {
        return new DicteeDao(db()).findById(id);
    }

    @Test
    public void withAudioSendStoresItToSendWithTheAudioMoved() throws Exception {
        RecordActivity_ a = openOneSecond();
        int id = a.dictee.getId();
        assertEquals(3, end(a, "send").size());
        assertEquals(Dictee.TO_SEND, (int) row(id).getEnvoi());
        assertEquals(BYTES_PER_SEC, wavData(id + ".wav").length);
        assertFalse(file("dicttemp.wav").exists());
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutAudioTheChoiceIsCancelOrDraftAndDraftStoresIt() throws Exception {
        RecordActivity_ a = open(new Dictee());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, d.getItems().length);
        d.clickOnItem(1);
        Dictee stored = new DicteeDao(db()).getAll().get(0);
        assertEquals(Dictee.DRAFT, (int) stored.getEnvoi());
        assertTrue(a.isFinishing());
    }

    @Test
    public void draftKeepsDurationsAndCopiesBothAudios() throws Exception {
        RecordActivity_ a = openOneSecond();
        int id = a.dictee.getId();
        a.btnInsDic.performClick();
        byte[] take = record(a, 5, 2);   // 1.25 s of instruction
        end(a, "draft");
        Dictee stored = row(id);
        assertEquals(Dictee.DRAFT, (int) stored.getEnvoi());
        assertEquals(1, (int) stored.getDureeDictee());
        assertEquals(1, (int) stored.getDureeInstruction());
        assertArrayEquals(take, wavData(id + "-i.wav"));
        assertTrue(file("dicttemp.wav").exists());
    }

    @Test
    public void cancelDeletesTheStoredDictationAndItsFiles() throws Exception {
        RecordActivity_ a = openOneSecond();
        int id = a.dictee.getId();
        end(a, "cancel");
        assertNull(row(id));
        assertFalse(file(id + ".wav").exists());
    }

    @Test
    public void validateBeforeSendOpensTheParametersAndStoresOnTheirReturn() throws Exception {
        pref("validateBeforeSend", true);
        user(7, "doc");
        Dictee d = stored("D", Dictee.DRAFT, 7, samples(BYTES_PER_SEC, 5), System.currentTimeMillis());
        RecordActivity_ a = open(d);
        end(a, "send");
        assertEquals(Dictee.DRAFT, (int) row(d.getId()).getEnvoi());
        ShadowActivity.IntentForResult param = shadowOf(a).getNextStartedActivityForResult();
        DicteeParamActivity_ p = Robolectric.buildActivity(DicteeParamActivity_.class, param.intent).setup().get();
        byText(p.getWindow().getDecorView(), p.getString(R.string.continuer)).performClick();
        shadowOf(a).receiveResult(param.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEquals(Dictee.TO_SEND, (int) row(d.getId()).getEnvoi());
        assertTrue(a.isFinishing());
    }
}
