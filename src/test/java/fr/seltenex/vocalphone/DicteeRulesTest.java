/*
 * Checks the WAV editing helpers and the dictation rules against files and a database prepared by
 * DicteeFixture before each test. The audio tests start from one.wav, one second of samples, and
 * two.wav, 1000 bytes, and read each edit back through result, which puts one.wav back afterwards.
 * The database tests store dictations in a known order, then check the outbox and envoi filters,
 * the numbering of default titles and what reset keeps.
 */
package fr.seltenex.vocalphone;

import static fr.seltenex.vocalphone.DicteeFixture.*;
import static java.util.Arrays.copyOfRange;
import static org.junit.Assert.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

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

    /**
     * The helper returns the path of the file it wrote. It is moved aside as out.wav and one.wav
     * is rewritten, so a second edit in the same test starts from the unchanged original.
     */
    private byte[] result(String path) throws Exception {
        FileHelper.renameTo(path, "out.wav");
        wav("one.wav", one);
        return wavData("out.wav");
    }

    @Test
    public void insertAtStartOrPastEnd() throws Exception {
        // Offset 0 puts two before one; 5000, past the end of the one-second file, appends two
        // instead.
        assertArrayEquals(concat(two, one), result(WavFileHelper.insertWavFile("one", "two", 0)));
        assertArrayEquals(concat(one, two), result(WavFileHelper.insertWavFile("one", "two", 5000)));
    }

    /**
     * The first call passes the pins as 200 then 100 and must cut the same span as 100 then 200.
     */
    @Test
    public void cutsInEitherOrderOrFromOnePin() throws Exception {
        // 100..200 ms = bytes 2205..4410, rounded up to a sample
        assertArrayEquals(concat(copyOfRange(one, 0, 2206), copyOfRange(one, 4410, one.length)),
                result(WavFileHelper.deletePartOfFile("one", 200L, 100L)));
        // One pin keeps what comes before it, to the millisecond: 400 ms = byte 8820, 600 ms = byte 13230.
        assertArrayEquals(copyOfRange(one, 0, 8820), result(WavFileHelper.deletePartOfFile("one", 400L)));
        assertArrayEquals(copyOfRange(one, 0, 13230), result(WavFileHelper.deletePartOfFile("one", 600L)));
        // An end pin of 1500 lies past the one-second file, so the helper must throw rather than
        // cut.
        try {
            WavFileHelper.deletePartOfFile("one", 100L, 1500L);
            fail("past the end");
        } catch (WavFileHelperException expected) {
        }
    }

    /**
     * Each title is followed by a space, so expected strings end with one space and an empty list
     * gives "".
     */
    private static String titles(List<Dictee> list) {
        String t = "";
        for (Dictee d : list) t += d.getTitre() + " ";
        return t;
    }

    @Test
    public void outboxAndStatusFilters() throws Exception {
        stored("draft", Dictee.DRAFT, null, null, 0);
        stored("sent", Dictee.SENT, null, null, 0);
        stored("toSend", Dictee.TO_SEND, null, null, 0);
        Dictee none = stored("none", Dictee.DRAFT, null, null, 0);
        none.setEnvoi(null);   // counts as TO_SEND
        DicteeDao dao = new DicteeDao(db());
        dao.update(none);
        // Stored order is draft, sent, toSend, none. The outbox lists newest first and leaves out
        // the sent one, and the TO_SEND filter also returns the row whose envoi is null.
        assertEquals("none toSend draft ", titles(dao.getDicteesBoiteEnvoie()));
        assertEquals("none toSend ", titles(dao.getDicteesWithEnvoi(Dictee.TO_SEND)));
        assertEquals("sent ", titles(dao.getDicteesWithEnvoi(Dictee.SENT)));
    }

    @Test
    public void numberingAndReset() throws Exception {
        Dictee first = new Dictee();
        first.initWithDefault();
        // With no dictation stored, the default title is numbered 1.
        assertEquals("Titre 1", first.getTitre());
        stored("a", Dictee.DRAFT, null, null, 0);
        Dictee sent = stored("b", Dictee.SENT, null, null, 0);
        Dictee next = new Dictee();
        next.initWithDefault();
        // Two stored dictations, one of them sent, make the next default title number 3.
        assertEquals("Titre 3", next.getTitre());
        String uid = sent.getUID();
        // reset sets the id to 0, takes the given envoi and a new UID, and keeps the title.
        sent.reset(Dictee.TO_SEND);
        assertEquals(Integer.valueOf(0), sent.getId());
        assertEquals(Integer.valueOf(Dictee.TO_SEND), sent.getEnvoi());
        assertNotEquals(uid, sent.getUID());
        assertEquals("b", sent.getTitre());
    }
}
