package fr.seltenex.vocalphone;

import static fr.seltenex.vocalphone.DicteeFixture.*;
import static java.util.Arrays.copyOfRange;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import fr.seltenex.vocalphone.dao.DicteeDao;
import fr.seltenex.vocalphone.exceptions.WavFileHelperException;
import fr.seltenex.vocalphone.helper.FileHelper;
import fr.seltenex.vocalphone.helper.WavFileHelper;
import fr.seltenex.vocalphone.models.Dictee;

@RunWith(RobolectricTestRunner.class)
public class DicteeRulesTest {
    private final byte[] one = samples(BYTES_PER_SEC, 3);   // 1 s
    private final byte[] two = samples(1000, 8);

    @Before
    public void setUp() throws Exception {
        DicteeFixture.setUp();
        wav("one.wav", one);
        wav("two.wav", two);
    }

    private static byte[] result(String path) throws Exception {
        FileHelper.renameTo(path, "out.wav");
        return wavData("out.wav");
    }

    @Test
    public void theHeaderIsLittleEndian() throws Exception {
        File f = file("h.wav");
        try (FileOutputStream out = new FileOutputStream(f)) {
            WavFileHelper.writeWaveFileHeader(out, 0x01020304L, 0x0A0B0C0DL, 16000, 32000);
        }
        byte[] h = Files.readAllBytes(f.toPath());
        assertArrayEquals(new byte[]{0x0D, 0x0C, 0x0B, 0x0A}, copyOfRange(h, 4, 8));
        assertArrayEquals(new byte[]{0x04, 0x03, 0x02, 0x01}, copyOfRange(h, 40, 44));
        assertEquals(16000, le(h, 24));
        assertEquals(32000, le(h, 28));
        assertEquals(2, h[32]);    // block align
        assertEquals(16, h[34]);   // bits per sample
    }

    @Test
    public void insertAtTheStartOrPastTheEnd() throws Exception {
        assertArrayEquals(concat(two, one), result(WavFileHelper.insertWavFile("one", "two", 0)));
        wav("one.wav", one);
        assertArrayEquals(concat(one, two), result(WavFileHelper.insertWavFile("one", "two", 5000)));
    }

    @Test
    public void cutsBetweenPositionsInEitherOrderOrToTheEnd() throws Exception {
        byte[] cut = concat(copyOfRange(one, 0, 2206), copyOfRange(one, 4410, one.length));   // 100..200 ms
        assertArrayEquals(cut, result(WavFileHelper.deletePartOfFile("one", 200L, 100L)));
        // One pin keeps what comes before it, in whole seconds: 400 ms rounds down to 0 s.
        assertEquals(0, result(WavFileHelper.deletePartOfFile("one", 400L)).length);
        wav("one.wav", one);
        assertArrayEquals(one, result(WavFileHelper.deletePartOfFile("one", 600L)));
        try {
            WavFileHelper.deletePartOfFile("one", 100L, 1500L);
            fail("past the end");
        } catch (WavFileHelperException expected) {
        }
    }

    @Test
    public void theOutboxHoldsDraftsAndToSendNewestFirst() throws Exception {
        Dictee draft = stored("draft", Dictee.DRAFT, null, null, 0);
        Dictee sent = stored("sent", Dictee.SENT, null, null, 0);
        Dictee toSend = stored("toSend", Dictee.TO_SEND, null, null, 0);
        Dictee none = stored("none", Dictee.DRAFT, null, null, 0);
        none.setEnvoi(null);
        DicteeDao dao = new DicteeDao(db());
        dao.update(none);
        assertEquals(List.of("none", "toSend", "draft"), titles(dao.getDicteesBoiteEnvoie()));
        assertEquals(List.of("none", "toSend"), titles(dao.getDicteesWithEnvoi(Dictee.TO_SEND)));
        assertEquals(List.of("sent"), titles(dao.getDicteesWithEnvoi(Dictee.SENT)));
    }

    private static List<String> titles(List<Dictee> list) {
        List<String> t = new ArrayList<>();
        for (Dictee d : list) t.add(d.getTitre());
        return t;
    }

    @Test
    public void defaultNumberingFollowsTheHighestIdAndResetKeepsTheContent() throws Exception {
        Dictee first = new Dictee();
        first.initWithDefault();
        assertEquals("Titre 1", first.getTitre());
        assertEquals("Identifiant", first.getIndentValue());
        stored("a", Dictee.DRAFT, null, null, 0);
        Dictee sent = stored("b", Dictee.SENT, null, null, 0);
        Dictee next = new Dictee();
        next.initWithDefault();
        assertEquals("Titre 3", next.getTitre());

        String uid = sent.getUID();
        sent.reset(Dictee.TO_SEND);
        assertEquals(Integer.valueOf(0), sent.getId());
        assertEquals(Integer.valueOf(Dictee.TO_SEND), sent.getEnvoi());
        assertNotEquals(uid, sent.getUID());
        assertEquals("b", sent.getTitre());
    }
}
