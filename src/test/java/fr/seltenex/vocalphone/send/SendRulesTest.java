/*
 * Exercises the sending helpers without a network: WAV files made in a temporary folder go through
 * both Speex encoders, XmlWebServices is built from fixture dictations, RequestHelper classifies
 * addresses, and MailService_ runs against the Robolectric application so that the started Intent
 * and the XML it writes can be read back. pending, user, store, site, worktype and writeWav are
 * statically imported from SendFixture.
 */
package fr.seltenex.vocalphone.send;

import static fr.seltenex.vocalphone.send.SendFixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import fr.seltenex.vocalphone.helper.RequestHelper;
import fr.seltenex.vocalphone.helper.SpeexHelper;
import fr.seltenex.vocalphone.helper.WavSpeexHelper;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.services.MailService_;
import fr.seltenex.vocalphone.services.entity.XmlWebServices;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that sending rests on: audio encoding, the XML's mapped values, the protocol choice. */
@RunWith(RobolectricTestRunner.class)
public class SendRulesTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so fixed names such as
     * out.spx never clash between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void onlyPcm16WavIsEncodedAndWavSpeexKeepsTheWavHeader() throws Exception {
        File pcm8 = tmp.newFile(), float32 = tmp.newFile(), pcm16 = tmp.newFile();
        writeWav(pcm8, 16000, 8, 1, 16000);
        writeWav(float32, 16000, 32, 3, 16000);
        writeWav(pcm16, 16000, 16, 1, 16000);
        // These two sources differ from pcm16 only in their third and fourth writeWav arguments,
        // and each encoder must leave its target absent, not merely empty.
        for (File wav : new File[]{pcm8, float32}) {
            File spx = new File(tmp.getRoot(), "out.spx"), wspx = new File(tmp.getRoot(), "out.wspx");
            SpeexHelper.encode(wav, spx);
            WavSpeexHelper.encode(wav, wspx);
            assertFalse(spx.exists() || wspx.exists());
        }
        File out = new File(tmp.getRoot(), "tone.wspx");
        WavSpeexHelper.encode(pcm16, out);
        // The first 44 bytes are the source's WAV header, which must reach the front of the output
        // unchanged.
        byte[] header = Arrays.copyOf(Files.readAllBytes(pcm16.toPath()), 44);
        // The bounds below allow 10 to 200 bytes per frame on average, so the output lies between
        // 544 and 10044 bytes, against 32044 for the 16-bit source.
        byte[] encoded = Files.readAllBytes(out.toPath());
        assertArrayEquals(header, Arrays.copyOf(encoded, 44));
        // 50 wide-band frames of 320 samples, each far smaller than its 640 bytes of PCM.
        assertTrue(encoded.length > 44 + 50 * 10 && encoded.length < 44 + 50 * 200);
    }

    @Test
    public void theXmlMapsPriorityAndTypeLabelsToTheWebServiceValues() throws Exception {
        // Each row is a priority label, a type label, the expected JobPriority and the expected
        // RecognitionType: Urgente passes through unchanged, while Autre and a null type both give
        // no recognition type.
        String[][] cases = {{"Basse", "Numérique", "Low", "None"}, {"Normale", "Batch", "Normal", "Batch"},
                {"Haute", "Autre", "High", null}, {"Urgente", null, "Urgente", null}};
        for (String[] c : cases) {
            Dictee d = pending(7, 1);
            d.setPriorite(c[0]);
            d.setTypeDictee(c[1]);
            XmlWebServices xml = new XmlWebServices(d, user(1, "jdupont", null), "a.spx", "a-i.spx");
            assertEquals(c[2], xml.getJobPriority());
            assertEquals(c[3], xml.getRecognitionType());
            assertNull(xml.getInstructionFileName());
        }
        // The loop's dictations get no instruction name even though a-i.spx is passed; once
        // setDureeInstruction(4) is called, that fourth constructor argument comes back.
        Dictee d = pending(7, 1);
        d.setDureeInstruction(4);
        assertEquals("a-i.spx", new XmlWebServices(d, user(1, "jdupont", null), "a.spx", "a-i.spx").getInstructionFileName());
    }

    @Test
    public void requestsGoByFtpOnlyForAnFtpSchemeAndHttpsWithoutOne() {
        assertEquals("ftp", RequestHelper.getProtocol(site(Site.TYPE_FTP, "127.0.0.1:2121", PASSWORD).getAddressWithProtocol() + "/import/"));
        assertEquals("http", RequestHelper.getProtocol("http://127.0.0.1:8080/upload.php"));
        assertEquals("https", RequestHelper.getProtocol(site(Site.TYPE_WS_V8, "127.0.0.1", PASSWORD).getAddressWithProtocol()));
        assertEquals("https", RequestHelper.getProtocol("127.0.0.1/get?next=ftp://x"));
    }

    @Test
    public void withoutASecretaryIdADigitalDictationIsMailedToItsAuthor() throws Exception {
        store(user(1, "jdupont", "jdupont@cabinet.test"));
        store(worktype("Lettre", "T-LET"));
        Dictee d = pending(7, 1);
        d.setTypeDictee("Numérique");
        MailService_.getInstance_(RuntimeEnvironment.getApplication()).emettreDictee(d, null, user(1, "jdupont", null));

        // The user passed to emettreDictee has no address, so the recipient checked here must come
        // from the user stored under id 1.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertArrayEquals(new String[]{"jdupont@cabinet.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The file is named after the id given to pending. Numérique maps to None, as in the XML
        // test, and Tracking carries the stored worktype's label.
        String xml = new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("7.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<RecognitionType>None<") && xml.contains("<Tracking>Lettre<"));
        assertEquals(2, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
