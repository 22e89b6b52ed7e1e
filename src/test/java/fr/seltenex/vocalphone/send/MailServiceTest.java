/*
 * Robolectric tests of the mail path and of the XML entities it uses. The first stores two users
 * and a worktype, calls MailService_.emettreDictee for an Exchange site and reads the
 * ACTION_SEND_MULTIPLE intent recorded by the application's shadow: recipient, attached streams in
 * order and the XML written to app files. The second checks that both XML entity classes stamp
 * creation times that parse back to the current instant while the default zone is Paris.
 */
package fr.seltenex.vocalphone.send;

import static fr.seltenex.vocalphone.send.SendFixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import fr.seltenex.vocalphone.RecordActivity;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.models.User;
import fr.seltenex.vocalphone.services.MailService_;
import fr.seltenex.vocalphone.services.entity.XmlEmailNumerique;
import fr.seltenex.vocalphone.services.entity.XmlEmailRecoVocale;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MailService.emettreDictee: the XML and an e-mail intent with the recordings attached. */
@RunWith(RobolectricTestRunner.class)
public class MailServiceTest {

    @Test
    public void aBatchDictationIsMailedToItsSecretaryWithAudioXmlAndInstructions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // User 2 has an e-mail and becomes the dictation's secretary; a one-second instruction WAV
        // (16000 samples at 16000 Hz) is written under the stream name 7-i.
        store(user(1, "jdupont", "jdupont@cabinet.test"));
        store(user(2, "msecr", "msecr@cabinet.test"));
        store(worktype("Lettre", "T-LET"));
        Dictee d = pending(7, 2);
        d.setIdSecretaire(2);
        d.setDureeInstruction(1);
        writeWav(RecordActivity.getStreamFile("7-i"), 16000, 16, 1, 16000);

        MailService_.getInstance_(app).emettreDictee(d, site(Site.TYPE_EXCHANGE, "mail.test", PASSWORD), user(1, "jdupont", null));

        // The mail is an activity start recorded by the shadow, so no mail client is needed.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // The recipient is the secretary's address, not the author's.
        assertArrayEquals(new String[]{"msecr@cabinet.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        List<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Three streams in order: the dictation WAV, the XML written to app files as 7.xml, then
        // the instruction WAV.
        assertEquals(3, streams.size());
        assertEquals(RecordActivity.getStreamFile("7").getPath(), streams.get(0).getPath());
        assertEquals(RecordActivity.getStreamFile("7-i").getPath(), streams.get(2).getPath());
        File xml = new File(streams.get(1).getPath());
        assertEquals(app.getFileStreamPath("7.xml"), xml);
        String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        // The XML text is the failure message, so a mismatch shows the whole document.
        assertTrue(text, text.startsWith("<ExportJobType>") && text.contains("<Tracking>T-LET<") && text.contains("<InstrLengthInSec>1<"));
        // The XML names the attached recordings.
        assertTrue(text, text.contains("<DictateFileName>7.wav<") && text.contains("<InstructionFileName>7-i.wav<"));
    }

    @Test
    public void creationTimesGiveTheCurrentInstantOnADeviceInFrenchTime() throws Exception {
        // The default time zone is JVM-wide, so it is restored in finally even when an assertion
        // fails.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            Dictee d = pending(7, 2);
            User author = user(1, "jdupont", null);
            XmlEmailRecoVocale reco = new XmlEmailRecoVocale(d, author, "7.wav", "7-i.wav");
            XmlEmailNumerique digital = new XmlEmailNumerique(d, author, "7.wav", "7-i.wav");
            // The Z field carries a numeric offset, so parse yields an absolute instant whatever
            // the default zone is.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.FRANCE);
            for (String time : new String[]{reco.getDictCreationTime(), reco.getCreationTime(), digital.getDictCreationTime(), digital.getCreationTime()}) {
                // Each of the four strings must parse to within 5000 ms of now, and the string
                // itself is the failure message.
                assertEquals(time, new Date().getTime(), format.parse(time).getTime(), 5000);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
