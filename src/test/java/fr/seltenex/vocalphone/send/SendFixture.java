/*
 * Static builders and database helpers shared by the send tests. site, user, worktype and pending
 * build models whose ids line up: site 1, user 1 as author and a dictation whose WAV is written to
 * RecordActivity.getStreamFile. store, update and dictee each open the MySqliteHelper instance,
 * run one DAO call and close it. writeWav writes a mono PCM WAV tone, and texts gathers a view
 * tree's texts for contains checks.
 */
package fr.seltenex.vocalphone.send;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.seltenex.vocalphone.RecordActivity;
import fr.seltenex.vocalphone.dao.DicteeDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.SiteDao;
import fr.seltenex.vocalphone.dao.UserDao;
import fr.seltenex.vocalphone.dao.WorktypeDao;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.models.User;
import fr.seltenex.vocalphone.models.Worktype;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Stored user, site and dictation with its WAV, as the send tests need them. */
final class SendFixture {

    /**
     * The credentials that site sets and that the tests pass to FtpSite and WsServer, so by
     * default the two match.
     */
    static final String LOGIN = "scribe", PASSWORD = "s3cret";

    /**
     * Picks the DAO by runtime type; anything that is not a Site, User or Worktype is cast to
     * Dictee and throws ClassCastException otherwise.
     */
    static void store(Object o) {
        MySqliteHelper helper = MySqliteHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        if (o instanceof Site) new SiteDao(db).insert((Site) o);
        else if (o instanceof User) new UserDao(db).insert((User) o);
        else if (o instanceof Worktype) new WorktypeDao(db).insert((Worktype) o);
        else new DicteeDao(db).insert((Dictee) o);
        helper.close();
    }

    static void update(Site site) {
        MySqliteHelper helper = MySqliteHelper.getInstance();
        new SiteDao(helper.getWritableDatabase()).update(site);
        helper.close();
    }

    static Dictee dictee(int id) {
        MySqliteHelper helper = MySqliteHelper.getInstance();
        Dictee d = new DicteeDao(helper.getReadableDatabase()).findById(id);
        helper.close();
        return d;
    }

    /**
     * Always id 1 and selected, matching the site id that pending sets; nothing is stored until
     * store or update is called.
     */
    static Site site(int type, String address, String password) {
        Site site = new Site();
        site.setId(1);
        site.setName("Cabinet");
        site.setType(type);
        site.setAddress(address);
        site.setLogin(LOGIN);
        site.setPassword(password);
        site.setSelected(true);
        return site;
    }

    /**
     * Always id 1; tracage is the value the mail XML shows as Tracking.
     */
    static Worktype worktype(String name, String tracage) {
        Worktype worktype = new Worktype();
        worktype.setId(1);
        worktype.setName(name);
        worktype.setTracage(tracage);
        return worktype;
    }

    /**
     * The display name is "Dr " followed by the login; email may be null, as MailServiceTest
     * passes for the author.
     */
    static User user(int id, String login, String email) {
        User user = new User();
        user.setId(id);
        user.setLoginName(login);
        user.setDisplayName("Dr " + login);
        user.setEmail(email);
        return user;
    }

    /** A dictation to send, by user 1, with its recording of the given seconds at 16000 Hz. */
    static Dictee pending(int id, int seconds) throws IOException {
        // The fixed fields are the ones the send tests look for in the XML and in the lists, such
        // as P-77 and "Courrier " plus the id.
        Dictee d = new Dictee();
        d.setId(id);
        d.setTitre("Courrier " + id);
        d.setDateHeure((double) System.currentTimeMillis());
        d.setDureeDictee(seconds);
        d.setDureeInstruction(0);
        d.setEnvoi(Dictee.TO_SEND);
        d.setIdUser(1);
        d.setIdSite(1);
        d.setContexte("Cardio");
        d.setSecretaire("msecr");
        d.setWorktype("Lettre");
        d.setPriorite("Haute");
        d.setTypeDictee("Batch");
        d.setIndentValue("P-77");
        // seconds × 16000 samples of 16-bit mono PCM, e.g. 2 seconds give 32000 samples, 64000
        // bytes.
        writeWav(RecordActivity.getStreamFile(String.valueOf(id)), 16000, 16, 1, seconds * 16000);
        return d;
    }

    /** A WAV of a 440 Hz tone: the given format id (1 = PCM), bits and sample count. */
    static void writeWav(File file, int rate, int bits, int format, int samples) throws IOException {
        file.getParentFile().mkdirs();
        // Size of the data chunk, e.g. 16000 samples at 16 bits give 32000 bytes.
        int bytes = samples * bits / 8;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // DataOutputStream writes big-endian, so each number below goes through reverseBytes
            // to get WAV's little-endian layout.
            out.writeBytes("RIFF");
            // The RIFF size is 36 plus the data: 4 for WAVE, 24 for the fmt chunk with its header
            // and 8 for the data header, e.g. 32000 bytes give 32036.
            out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) format));
            // The channel count is fixed at 1, so the byte rate and the block align below are mono
            // values.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * bits / 8));
            out.writeShort(Short.reverseBytes((short) (bits / 8)));
            out.writeShort(Short.reverseBytes((short) bits));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(bytes));
            for (int i = 0; i < samples; i++) {
                // A 440 Hz sine at half amplitude: 16-bit samples are signed and scaled by 32767
                // to about ±16383, any other width is written as one unsigned byte centred on 128.
                double v = Math.sin(2 * Math.PI * 440 * i / rate) * 0.5;
                if (bits == 16) out.writeShort(Short.reverseBytes((short) (v * 32767)));
                else out.writeByte((int) (128 + v * 127));
            }
        }
    }

    /** The texts that the TextViews under view show, joined with " | ". */
    static String texts(View view) {
        // Walks the tree depth-first and follows each TextView's text, buttons included, with " |
        // ", so a contains check can match one view's text among all of them.
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
