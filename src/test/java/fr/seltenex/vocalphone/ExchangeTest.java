/*
 * Runs the app's Exchange features against an EwsServer on a loopback port, seeded with one
 * catalogue mail and one status notification. Sites are stored through SiteDao or added by
 * scanning a flashcode in SiteEditActivity. Tests then drive MainActivity and wait, with await,
 * for the background exchange to show up in the database, the server's folders or the screen.
 * NOTIFIED_UID ties the seeded notification to the first dictation addDictee creates. After each
 * test the server is stopped and Exchange is cleared, so each test starts from an empty Exchange
 * state.
 */
package fr.seltenex.vocalphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import fr.seltenex.vocalphone.dao.DicteeDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.SiteDao;
import fr.seltenex.vocalphone.dao.UserDao;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.JobStates;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.models.User;
import fr.seltenex.vocalphone.standin.EwsServer;
import fr.seltenex.vocalphone.utils.Exchange;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Exchange sites through the app's screens, against the EWS stand-in on a loopback port.
 */
@RunWith(HttpClientRunner.class)
public class ExchangeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The first dictation from addDictee gets this UID, so the seeded notification and
     * updateStatus find it.
     */
    private static final String NOTIFIED_UID = "5f0c6a57-notified";

    private EwsServer server;
    private final MySqliteHelper helper = MySqliteHelper.getInstance();

    @Before
    public void startServer() throws Exception {
        File seed = tmp.newFolder("seed");
        // The catalogue mail describes one author login with a cardio context; importing it fills
        // the users table.
        mail(seed, "MobileConfigs", "KK.VSCFG:dr1", "<Catalogue><LoginUserInfos><LoginUserInfo><Role>Auteur</Role>"
                + "<LoginName>dr1</LoginName><Context>cardio</Context></LoginUserInfo></LoginUserInfos></Catalogue>");
        // The subject carries, separated by bars, the author, the dictation UID, the job, the
        // typist and the new status.
        mail(seed, "MobileNotifications", "KK.VSDN:dr1|" + NOTIFIED_UID + "|job|typist|Finished", "");
        // The server is given the seed folder and the login and password that addSite("secret")
        // stores; other passwords are refused.
        server = new EwsServer(0, seed, "bob", "secret");
    }

    @After
    public void stopServer() {
        server.stop();
        Exchange.clear();
    }

    /** Opens the sites list of the stored site and asks for the import. */
    private MainActivity importFromTheSitesList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The Sites item is selected directly, and the idle pass shows its fragment before the
        // import menu item is clicked.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_sites));
        idle();
        shadowOf(main).clickMenuItem(R.id.menu_import);
        return main;
    }

    @Test
    public void importsTheCatalogueOfTheSelectedExchangeSite() throws Exception {
        addSite("secret");
        MainActivity main = importFromTheSitesList();
        // A finished import switches the content frame to the workflow screen.
        await(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof WorkflowFragment);

        // The imported user is the author from the seeded catalogue.
        assertEquals("dr1", new UserDao(helper.getReadableDatabase()).getAll().get(0).getLoginName());
    }

    @Test
    public void aMailboxThatRefusesTheLoginShowsTheInitError() throws Exception {
        addSite("wrong");
        MainActivity main = importFromTheSitesList();
        String error = main.getString(R.string.init_mail_box_error);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // A refused login adds no user.
        assertTrue(new UserDao(helper.getReadableDatabase()).getAll().isEmpty());
    }

    @Test
    public void anInitErrorArrivingAfterTheSitesListWasLeftIsDropped() throws Exception {
        List<Socket> held = new CopyOnWriteArrayList<>();
        // This socket accepts connections and never answers, so the import stays loading until the
        // held sockets close.
        try (ServerSocket mailbox = new ServerSocket(0)) {   // holds every request until the list is left
            new Thread(() -> { try { while (true) held.add(mailbox.accept()); } catch (Exception closed) { } }).start();
            addSite("secret");
            SiteDao sites = new SiteDao(helper.getWritableDatabase());
            Site site = sites.getSelectedSite();
            // Pointing the selected site at the silent socket makes the import wait there instead
            // of reaching the server.
            site.setAddress("http://127.0.0.1:" + mailbox.getLocalPort() + "/EWS/Exchange.asmx");
            sites.update(site);
            MainActivity main = importFromTheSitesList();
            while (ShadowDialog.getLatestDialog() == null) idle();   // loading
            NavigationView nav = main.findViewById(R.id.nav_view);
            main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_dictees));
            // Running the pending transaction makes sure the sites list has really been replaced
            // before the mailbox fails.
            main.getFragmentManager().executePendingTransactions();
        }
        // Closing the ServerSocket at the end of try has already ended the accept thread through
        // its exception.
        for (Socket request : held) request.close();   // the mailbox fails only now
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The error comes after the sites list was left, so no toast is shown.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFlashcodeFromTheFirstRunEditorAddsAHiddenSelectedExchangeSite() throws Exception {
        // With no site stored, MainActivity starts the site editor, which is then built from that
        // intent.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        SiteEditActivity editor = Robolectric.buildActivity(SiteEditActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        shadowOf(editor).clickMenuItem(R.id.menu_flash);
        Intent scan = shadowOf(editor).getNextStartedActivityForResult().intent;

        String url = "http://127.0.0.1:" + server.getPort() + "/EWS/Exchange.asmx";
        shadowOf(editor).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", qr("VSMOBCONFEWS|" + url + "|clinic|bob@clinic.test|bob|" + encrypt("secret") + "|dr1")));

        Site site = new SiteDao(helper.getReadableDatabase()).getAll().get(0);
        assertEquals(Site.TYPE_EXCHANGE, site.getType());
        assertEquals(url, site.getAddress());
        assertEquals("secret", site.getPassword());
        assertEquals("dr1", site.getLoginAuthor());
        // A flashcode site is stored hidden and selected, with its password decrypted.
        assertTrue(site.isHidden() && site.getSelected());
        assertTrue(editor.isFinishing());
        // The first-run editor hands on to the site list.
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra(MainActivity.EXTRA_SELECT_SITE));
    }

    @Test
    public void aFlashcodeWithTooFewFieldsAWrongTagOrABadPasswordIsRefused() throws Exception {
        SiteEditActivity editor = Robolectric.buildActivity(SiteEditActivity.class,
                new Intent().putExtra(SiteEditActivity.EXTRA_FLASH, true)).setup().get();
        Intent scan = shadowOf(editor).getNextStartedActivityForResult().intent;
        String password = encrypt("secret");
        // Three texts, each refused for one reason: only six fields, the FTP tag, or a password
        // missing its first four Base64 characters, which no longer decrypts.
        for (String text : new String[]{"VSMOBCONFEWS|http://127.0.0.1/|clinic|bob@clinic.test|bob|" + password,
                "VSMOBCONFFTP|http://127.0.0.1/|clinic|bob@clinic.test|bob|" + password + "|dr1",
                "VSMOBCONFEWS|http://127.0.0.1/|clinic|bob@clinic.test|bob|" + password.substring(4) + "|dr1"}) {
            // Resetting before each scan keeps an earlier toast from passing the next check.
            ShadowToast.reset();
            shadowOf(editor).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr(text)));
            assertEquals(text, editor.getString(R.string.invalid_qr), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(new SiteDao(helper.getReadableDatabase()).getAll().isEmpty());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void aDictationIsSentToTheExchangeSiteAsAnEncryptedZipInMobileDictations() throws Exception {
        addSite("secret");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The sending check runs on resume and needs the Exchange instance, so the test waits for
        // it first.
        await(() -> Exchange.getInstance() != null);

        // A recorded dictation waiting to be sent, with a picture, as the app finds it on its return.
        Dictee dictee = addDictee(Dictee.TO_SEND, "Letter");
        // The recording is written where RecordActivity keeps a dictation's stream, named by its
        // id.
        writeWav(RecordActivity.getStreamFile(dictee.getId().toString()));
        File photos = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photos/" + dictee.getId());
        photos.mkdirs();
        Files.write(new File(photos, "p.jpg").toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        // Pause then resume makes MainActivity find the dictation waiting to be sent.
        controller.pause().resume();

        await(() -> new DicteeDao(helper.getReadableDatabase()).findById(dictee.getId()).getEnvoi() == Dictee.SENT);
        EwsServer.Mail mail = server.mails("MobileDictations").get(0);
        // The subject is the dictation tag, the site's author, a bar and a number.
        assertTrue(mail.subject, mail.subject.matches("KK\\.VSDIC:dr1\\|\\d+"));
        assertTrue(mail.body.contains(dictee.getUID() + ".spx"));
        assertEquals(dictee.getId() + ".zip", mail.attachments.get(0).name);

        File zipped = tmp.newFile("sent.zip");
        Files.write(zipped.toPath(), mail.attachments.get(0).content);
        ZipFile zip = new ZipFile(zipped);
        assertTrue(zip.isEncrypted());
        List<String> names = new ArrayList<>();
        for (Object header : zip.getFileHeaders()) names.add(((FileHeader) header).getFileName());
        // Entries come in this order: the XML description, the Speex audio, then each picture
        // numbered from 0.
        assertEquals(Arrays.asList(dictee.getUID() + ".xml", dictee.getUID() + ".spx", dictee.getUID() + "-pictures-0.jpg"), names);
        zip.setPassword("ZIP_PASSWORD_PLACEHOLDER");
        zip.extractFile(dictee.getUID() + ".spx", tmp.getRoot().getPath());
        byte[] speex = Files.readAllBytes(new File(tmp.getRoot(), dictee.getUID() + ".spx").toPath());
        // The audio is an Ogg stream whose header names the Speex codec.
        assertEquals("OggS", new String(speex, 0, 4, StandardCharsets.US_ASCII));
        // ISO-8859-1 maps every byte to one character, so the codec name can be searched in binary
        // data.
        assertTrue(new String(speex, StandardCharsets.ISO_8859_1).contains("Speex"));
    }

    @Test
    public void aStatusNotificationSetsTheDictationStatusShownInTheSentListAndIsDeleted() throws Exception {
        addSite("secret");
        Dictee dictee = addDictee(Dictee.SENT, "Letter");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.dictees_pager);
        // Page 1 is the list of sent dictations, where the status label shows.
        pager.setCurrentItem(1);

        // Processed notifications are deleted from the server, so an empty folder means this one
        // was handled.
        await(() -> server.mails("MobileNotifications").isEmpty());
        assertEquals(JobStates.Finished, new DicteeDao(helper.getReadableDatabase()).findById(dictee.getId()).getStatus());
        // The list is refreshed by DicteeFragment.onNotification, just after the deletion: the row then shows "model/label".
        List<String> finished = Arrays.asList("Letter/" + main.getString(R.string.job_state_finished));
        // The row shows the worktype, a slash and the label of the new status.
        await(() -> finished.equals(models(pager)));
    }

    private static List<String> models(ViewPager pager) {
        List<String> models = new ArrayList<>();
        for (int page = 0; page < pager.getChildCount(); page++) {
            RecyclerView list = pager.getChildAt(page).findViewById(R.id.list_boite_envoi);
            // Measuring and laying out the list creates its row views, because no frame is drawn;
            // the 1000-pixel box holds the rows these tests store.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 1000);
            for (int row = 0; row < list.getChildCount(); row++)
                models.add(((TextView) list.getChildAt(row).findViewById(R.id.dictee_model)).getText().toString());
        }
        return models;
    }

    @Test
    public void updateStatusChangesOnlyTheDictationWithThatUid() {
        Dictee notified = addDictee(Dictee.SENT, "Letter");
        Dictee other = addDictee(Dictee.SENT, "Letter");
        DicteeDao dao = new DicteeDao(helper.getWritableDatabase());

        // updateStatus returns the number of rows changed: 1 for the stored UID, 0 for an unknown
        // one.
        assertEquals(1, dao.updateStatus(NOTIFIED_UID, JobStates.Deferred));
        assertEquals(0, dao.updateStatus("unknown-uid", JobStates.Deleted));
        assertEquals(JobStates.Deferred, dao.findById(notified.getId()).getStatus());
        // Only the matching dictation changes; the other keeps a null status.
        assertNull(dao.findById(other.getId()).getStatus());
    }

    private Site addSite(String password) {
        Site site = new Site();
        site.setName("Exchange");
        site.setType(Site.TYPE_EXCHANGE);
        site.setAddress("http://127.0.0.1:" + server.getPort() + "/EWS/Exchange.asmx");
        site.setDomain("clinic");
        site.setEmail("bob@clinic.test");
        site.setLogin("bob");
        site.setPassword(password);
        site.setLoginAuthor("dr1");
        site.setSelected(true);
        site.setShouldPurposeMail(false);
        SQLiteDatabase db = helper.getWritableDatabase();
        new SiteDao(db).insert(site);
        return site;
    }

    /** A dictation of the site's author; the first one added carries the uid of the seeded notification. */
    private Dictee addDictee(int envoi, String worktype) {
        SQLiteDatabase db = helper.getWritableDatabase();
        UserDao users = new UserDao(db);
        // A single user is created on the first call and reused after.
        if (users.getAll().isEmpty()) {
            User user = new User();
            user.setLoginName("dr1");
            users.insert(user);
        }
        DicteeDao dictees = new DicteeDao(db);
        Dictee dictee = new Dictee();
        // Ids follow the row count, so the first dictation gets 1 and with it NOTIFIED_UID.
        dictee.setId(dictees.getAll().size() + 1);
        if (dictee.getId() == 1) dictee.setUID(NOTIFIED_UID);
        dictee.setTitre("Consultation");
        dictee.setDateHeure((double) System.currentTimeMillis());
        dictee.setDureeDictee(1);
        dictee.setDureeInstruction(0);
        dictee.setEnvoi(envoi);
        // The dictation belongs to the user with the highest id, here the only one.
        dictee.setIdUser(users.getHighestID());
        dictee.setPriorite("");
        dictee.setWorktype(worktype);
        dictee.setSecretaire("typist");
        dictee.setIndentValue("A12");
        // The type is the app's string for a digital dictation.
        dictee.setTypeDictee(RuntimeEnvironment.getApplication().getString(R.string.parametreDicteeTypeDigital));
        dictees.insert(dictee);
        return dictee;
    }

    /** One second of a 440 Hz tone, 16-bit mono PCM at 8 kHz. */
    private static void writeWav(File file) throws Exception {
        int samples = 8000;
        // 8000 samples of 2 bytes each after a 44-byte header, 16044 bytes in all.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus 16000 data bytes; the fmt chunk says PCM, one channel, 8000 Hz,
        // 16000 bytes a second, 2-byte blocks and 16 bits.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        // An amplitude of 8000 stays well inside the 16-bit range.
        for (int i = 0; i < samples; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), wav.array());
    }

    /** The scanned text: Base64 of the fields. */
    private static String qr(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The password as the flashcode carries it: AES with SiteEditActivity's key derivation and passphrase placeholder. */
    private static String encrypt(String password) throws Exception {
        // 384 bits give 48 bytes: the first 32 are the AES-256 key and the next 16 the CBC IV.
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("PASSPHRASE_PLACEHOLDER".toCharArray(), new byte[8], 1000, 384)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived, 0, 32, "AES"), new IvParameterSpec(derived, 32, 16));
        // The password is encrypted as UTF-16LE bytes and returned as Base64 text.
        return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_16LE)));
    }

    private static void mail(File seed, String folder, String subject, String body) throws Exception {
        File dir = new File(seed, folder);
        dir.mkdirs();
        // Each mail is a file named by its subject's hash code, holding the subject on the first
        // line and the body after it.
        Files.write(new File(dir, subject.hashCode() + ".txt").toPath(), (subject + "\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background threads do their part meanwhile). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Waits at most 20 seconds, idling the main looper and then checking the condition every
        // 50 ms. Fails with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
