/*
 * Robolectric tests of sending pending dictations to FTP and web-service sites. Each stores user
 * 1, a site and dictations through SendFixture, starts MainActivity, whose start sends the pending
 * ones, then calls Background.settle and checks the uploaded files, the stored envoi status, the
 * toast and the dictation pager. Failure cases cover a missing import folder, a refused password
 * with its ten-minute wait, an unreachable server and an unknown user. Each server is stopped in
 * finally.
 */
package fr.seltenex.vocalphone.send;

import static fr.seltenex.vocalphone.send.SendFixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import fr.seltenex.vocalphone.Background;
import fr.seltenex.vocalphone.FtpSite;
import fr.seltenex.vocalphone.MainActivity;
import fr.seltenex.vocalphone.R;
import fr.seltenex.vocalphone.RecordActivity;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.standin.WsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xiph.speex.spi.SpeexAudioFileReader;
import org.xiph.speex.spi.SpeexFormatConvertionProvider;

/** Sending pending dictations from the dictation list, as the list does on resume. */
@RunWith(RobolectricTestRunner.class)
public class SendDictationTest {

    /**
     * Gives each test fresh server folders, deleted after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Background.track();
        // Every pending dictation belongs to user 1; the last test shows that a dictation with a
        // missing user goes back to draft.
        store(user(1, "jdupont", "jdupont@cabinet.test"));
    }

    @Test
    public void onResumeAPendingDictationGoesAsSpeexWithItsXmlToTheFtpSiteAndShowsAsSent() throws Exception {
        File root = tmp.newFolder();
        FtpSite server = new FtpSite(root, LOGIN, PASSWORD);
        try {
            store(site(Site.TYPE_FTP, server.address(), PASSWORD));
            Dictee d = pending(7, 3);
            d.setDureeInstruction(1);
            writeWav(RecordActivity.getStreamFile("7-i"), 16000, 16, 1, 16000);
            store(d);

            // No explicit send happens: starting the activity and settling is enough for the
            // pending dictation to go out.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Background.settle();

            // Three files arrive under import: the XML, the dictation .spx and the instruction
            // -i.spx, all named by the dictation's UID.
            String[] names = new File(root, "import").list();
            assertEquals(3, names.length);
            String uid = d.getUID();
            String xml = new String(Files.readAllBytes(new File(root, "import/" + uid + ".xml").toPath()), StandardCharsets.UTF_8);
            // The values come from pending: priority Haute arrives as High, and the lengths are 3
            // and 1 seconds.
            for (String part : new String[]{"<AuthorShortName>jdupont<", "<DictateFileName>" + uid + ".spx<",
                    "<JobPriority>High<", "<RecognitionType>Batch<", "<DictLengthInSec>3<", "<IdentValue>P-77<",
                    "<InstructionFileName>" + uid + "-i.spx<", "<InstrLengthInSec>1<"}) {
                assertTrue(part + " in " + xml, xml.contains(part));
            }
            // The decoded lengths must be within 0.1 s of the 3 s and 1 s WAVs written before
            // sending.
            assertEquals(3.0, seconds(new File(root, "import/" + uid + ".spx")), 0.1);
            assertEquals(1.0, seconds(new File(root, "import/" + uid + "-i.spx")), 0.1);

            assertEquals((Integer) Dictee.SENT, dictee(7).getEnvoi());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sendDictation), ShadowToast.getTextOfLatestToast());
            // The first pager page no longer lists the dictation, while the second shows it as
            // "P-77 / Courrier 7".
            ViewPager pager = main.findViewById(R.id.dictees_pager);
            assertFalse(texts(pager.getChildAt(0)).contains("Courrier 7"));
            assertTrue(texts(pager.getChildAt(1)).contains("P-77 / Courrier 7"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anFtpSiteWithoutItsImportFolderKeepsTheDictationToSend() throws Exception {
        File root = tmp.newFolder();
        FtpSite server = new FtpSite(root, LOGIN, PASSWORD);
        try {
            // With the import folder removed, the upload fails: an error toast shows and the
            // status stays TO_SEND.
            new File(root, "import").delete();
            store(site(Site.TYPE_FTP, server.address(), PASSWORD));
            store(pending(7, 2));

            Robolectric.buildActivity(MainActivity.class).setup();
            Background.settle();

            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errorSendDictation), ShadowToast.getTextOfLatestToast());
            assertEquals((Integer) Dictee.TO_SEND, dictee(7).getEnvoi());
        } finally {
            server.stop();
        }
    }

    @Test
    public void webServiceSitesTakeTheWavAndPicturesAtTheirPathsAlsoAfterALongPressSend() throws Exception {
        File folder = tmp.newFolder();
        // The server is created with port 0, and the site address is built from getPort().
        WsServer server = new WsServer(0, folder, LOGIN, PASSWORD);
        try {
            Site site = site(Site.TYPE_WS_V7, "http://127.0.0.1:" + server.getPort(), PASSWORD);
            store(site);
            // The "format" preference set to wav makes the upload the WAV itself, byte for byte,
            // where the FTP test got Speex.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("format", "wav").commit();
            Dictee d = pending(7, 2);
            store(d);
            // A picture under photos/7 in the app's files is uploaded as the UID followed by
            // -pictures-0.jpg.
            File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photos/7/scan.jpg");
            photo.getParentFile().mkdirs();
            Files.write(photo.toPath(), new byte[]{1, 2, 3});

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            Background.settle();

            File wav = RecordActivity.getStreamFile("7");
            assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(new File(folder, "import/" + d.getUID() + ".wav").toPath()));
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(folder, "import/" + d.getUID() + "-pictures-0.jpg").toPath()));
            // The local recording is kept after a successful send.
            assertTrue(wav.exists());
            assertEquals((Integer) Dictee.SENT, dictee(7).getEnvoi());

            // The site becomes TYPE_WS_V8 and draft 8 is stored; after pause and resume, draft 8
            // is sent through the long-press menu on the outbox's first row.
            site.setType(Site.TYPE_WS_V8);
            update(site);
            Dictee draft = pending(8, 2);
            draft.setEnvoi(Dictee.DRAFT);
            store(draft);
            controller.pause().resume();
            Background.settle();
            ViewPager pager = controller.get().findViewById(R.id.dictees_pager);
            longPressSend(pager);

            assertTrue(new File(folder, "import/" + draft.getUID() + ".xml").exists());
            assertEquals((Integer) Dictee.SENT, dictee(8).getEnvoi());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRefusedSendStaysInTheOutboxAndIsNotRetriedForTenMinutes() throws Exception {
        File folder = tmp.newFolder();
        WsServer server = new WsServer(0, folder, LOGIN, PASSWORD);
        try {
            // A site with the wrong password makes the server refuse the send.
            Site site = site(Site.TYPE_WS_V8, "http://127.0.0.1:" + server.getPort(), "wrong");
            store(site);
            store(pending(7, 2));

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Background.settle();

            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errorSendDictation), ShadowToast.getTextOfLatestToast());
            assertEquals((Integer) Dictee.TO_SEND, dictee(7).getEnvoi());
            assertFalse(dictee(7).isEnvoiEnCours());
            ViewPager pager = main.findViewById(R.id.dictees_pager);
            assertTrue(texts(pager.getChildAt(0)).contains("Courrier 7"));

            // Even after the password is fixed, an immediate long-press retry uploads nothing, so
            // no import folder appears.
            site.setPassword(PASSWORD);
            update(site);
            longPressSend(pager);
            assertFalse(new File(folder, "import").exists());

            // Once ten minutes of main-looper time have passed, the same action sends the
            // dictation.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
            longPressSend(pager);
            assertEquals((Integer) Dictee.SENT, dictee(7).getEnvoi());
        } finally {
            server.stop();
        }
    }

    @Test
    public void withTheServerDownTheNextIsTriedAndOneWithAnUnknownUserGoesBackToDraft() throws Exception {
        // The site points at port 1, where no server runs; dictation 7 names user 9, who is never
        // stored, and dictation 8 is by user 1.
        store(site(Site.TYPE_FTP, "127.0.0.1:1", PASSWORD));
        Dictee unknown = pending(7, 2);
        unknown.setIdUser(9);
        store(unknown);
        store(pending(8, 2));

        Robolectric.buildActivity(MainActivity.class).setup();
        Background.settle();

        // Dictation 8 stays TO_SEND with the error toast, while dictation 7 returns to DRAFT and
        // the send_failed_no_user dialog shows.
        assertEquals((Integer) Dictee.TO_SEND, dictee(8).getEnvoi());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errorSendDictation), ShadowToast.getTextOfLatestToast());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.send_failed_no_user),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals((Integer) Dictee.DRAFT, dictee(7).getEnvoi());
    }

    private static void longPressSend(ViewPager pager) throws Exception {
        // Long-clicks the first child of the outbox on the pager's first page, picks the dialog's
        // first item and settles.
        RecyclerView outbox = pager.getChildAt(0).findViewById(R.id.list_boite_envoi);
        outbox.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Background.settle();
    }

    /** The length of an Ogg Speex file as JSpeex's decoder gives it back. */
    private static double seconds(File spx) throws Exception {
        // JSpeex reads the Ogg Speex file, then converts it to signed PCM.
        AudioInputStream pcm = new SpeexFormatConvertionProvider().getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,
                new SpeexAudioFileReader().getAudioInputStream(spx));
        long n = 0;
        byte[] buffer = new byte[4096];
        // read returns -1 at the end, and the loop also stops on a read of 0.
        for (int r; (r = pcm.read(buffer)) > 0; ) n += r;
        // Assumes 2 bytes per sample and one channel, e.g. 96000 bytes at 16000 Hz give 96000 / 2
        // / 16000 = 3.0 seconds.
        return n / 2.0 / pcm.getFormat().getSampleRate();
    }
}
