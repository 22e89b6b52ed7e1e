/*
 * Runs the catalogue import end to end under Robolectric. Each test stores a site and writes
 * Catalogue.xml files into named directories, served over FTP by FtpSite or over HTTP by WsServer.
 * It then imports through the sites list with importFrom and checks the rows and preferences with
 * assertImported. Background.track runs before each test so that Background.settle can wait for
 * the listing and the import. The error test seeds a good catalogue first and checks that failed
 * imports leave it in place.
 */
package fr.seltenex.vocalphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fr.seltenex.vocalphone.dao.ContextDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.UserDao;
import fr.seltenex.vocalphone.dao.WorktypeDao;
import fr.seltenex.vocalphone.exceptions.HttpHelperStatusNotOkException;
import fr.seltenex.vocalphone.helper.HttpHelper;
import fr.seltenex.vocalphone.helper.ImportCatalogueHelper;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.models.User;
import fr.seltenex.vocalphone.models.Worktype;
import fr.seltenex.vocalphone.standin.WsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Importing a catalogue from the selected site (menu_import in the sites list). */
@RunWith(RobolectricTestRunner.class)
public class CatalogueImportTest {

    /**
     * Covers each shape the import maps: drmartin's contexts cardio;echo, sec1's groups grpA;grpB,
     * one Worktype line of name;type;secretary, one structured Worktypes entry, flags written
     * TRUE, false and true, and a Fields pair of key then value.
     */
    static final String CATALOGUE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Catalogue>\n"
            + "  <numeroIcare>4242</numeroIcare>\n  <LoginUserInfos>\n"
            + "    <LoginUserInfo><Role>Auteur</Role><LoginName>drmartin</LoginName><Email>m@cab.fr</Email><Context>cardio;echo</Context></LoginUserInfo>\n"
            + "    <LoginUserInfo><Role>Secretaire</Role><LoginName>sec1</LoginName><Groupe>grpA;grpB</Groupe></LoginUserInfo>\n"
            + "  </LoginUserInfos>\n  <Worktype>Lettre;Word;sec1</Worktype>\n"
            + "  <Worktypes><Worktype><Name>CR</Name><Type>EditeurInterne</Type><Duree>5</Duree></Worktype></Worktypes>\n"
            + "  <Configuration>\n    <ValidateBeforeSend>TRUE</ValidateBeforeSend>\n    <ShowSettingsForRecord>false</ShowSettingsForRecord>\n"
            + "    <DisplayScanButton>true</DisplayScanButton>\n"
            + "    <Fields><string>jobtitle</string><string>Compte rendu</string></Fields>\n  </Configuration>\n</Catalogue>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Starts a fresh task count for every test, before any screen can start background work.
        Background.track();
    }

    static void write(File dir, String name, String text) throws Exception {
        // Creates dir/name, then writes Catalogue.xml into it; the FTP tests pass root/config as
        // dir, the web-service tests pass root itself.
        new File(dir, name).mkdirs();
        Files.write(new File(new File(dir, name), "Catalogue.xml").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the sites list, asks menu_import, checks the directories offered and chooses one. */
    static void importFrom(List<String> directories, String dir) throws Exception {
        MainActivity main = SitesTest.openSites();
        shadowOf(main).clickMenuItem(R.id.menu_import);
        // This settle lets the directory listing finish and show its list dialog; the one after
        // the click lets the chosen import finish and show its result.
        Background.settle();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        List<String> offered = new ArrayList<>();
        for (CharSequence item : shadowOf(list).getItems()) offered.add(item.toString());
        assertEquals(directories, offered);
        shadowOf(list).clickOnItem(offered.indexOf(dir));
        Background.settle();
    }

    static <T> List<T> all(Class<T> type) {
        android.database.sqlite.SQLiteDatabase db = MySqliteHelper.getInstance().getReadableDatabase();
        // Picks the DAO by class and falls back to ContextDao for any other class; the cast is
        // unchecked, so the caller's type must match that DAO's model.
        return (List<T>) (type == User.class ? new UserDao(db) : type == Worktype.class ? new WorktypeDao(db) : new ContextDao(db)).getAll();
    }

    static void assertImported() {
        String app = RuntimeEnvironment.getApplication().getString(R.string.catalogImportDoneMessage);
        assertEquals(app, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        List<User> users = all(User.class);
        List<String> names = new ArrayList<>();
        for (User user : users) names.add(user.getLoginName() + "/" + user.getRole());
        // Each group sec1 lists comes back as a user of its own with sec1's role, after the two
        // listed users.
        assertEquals(Arrays.asList("drmartin/Auteur", "sec1/Secretaire", "grpA/Secretaire", "grpB/Secretaire"), names);
        List<fr.seltenex.vocalphone.models.Context> contexts = all(fr.seltenex.vocalphone.models.Context.class);
        assertEquals(2, contexts.size());
        // echo, the second name in drmartin's cardio;echo, is attached to drmartin's id, the first
        // user.
        assertEquals("echo", contexts.get(1).getContext());
        assertEquals((int) users.get(0).getId(), contexts.get(1).getId_user());
        List<Worktype> worktypes = all(Worktype.class);
        // The line Lettre;Word;sec1 splits into name, type and secretary in that order, and comes
        // before the Worktypes entry.
        assertEquals("Lettre", worktypes.get(0).getName());
        assertEquals("Word", worktypes.get(0).getType());
        assertEquals("sec1", worktypes.get(0).getSecretary());
        assertEquals("EditeurInterne", worktypes.get(1).getType());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // numeroIcare is stored as a string, and ValidateBeforeSend written as TRUE still reads as
        // true.
        assertEquals("4242", prefs.getString("numeroIcare", null));
        assertTrue(prefs.getBoolean("validateBeforeSend", false));
        assertFalse(prefs.getBoolean("showSettingsForRecord", true));
        assertTrue(prefs.getBoolean("scanner", false));
        assertEquals("Compte rendu", prefs.getString("jobtitle", null));
        // format keeps the wav that givenPreferences set, while pushToTalk, set to true there, is
        // no longer present after the import.
        assertEquals("wav", prefs.getString("format", null));
        assertFalse(prefs.contains("pushToTalk"));
    }

    private void givenPreferences() {
        // commit writes synchronously, so the values are in place before the import reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("format", "wav").putBoolean("pushToTalk", true).commit();
    }

    @Test
    public void importFromAnFtpSite() throws Exception {
        File root = tmp.newFolder();
        // The directories go under config, which is where the FTP listing finds Cardio and Pneumo.
        FtpSite ftp = new FtpSite(root, "user", "secret");
        try {
            write(new File(root, "config"), "Cardio", CATALOGUE);
            write(new File(root, "config"), "Pneumo", "<Catalogue/>");
            SitesTest.store("Ftp", Site.TYPE_FTP, ftp.address(), true, false);
            givenPreferences();
            importFrom(Arrays.asList("Cardio", "Pneumo"), "Cardio");
            assertImported();
        } finally {
            ftp.stop();
        }
    }

    /**
     * Shared by the V7 and V8 tests: both site types get the same directories, server and expected
     * result.
     */
    private void importFromWebService(int type) throws Exception {
        File root = tmp.newFolder();
        write(root, "Cardio", CATALOGUE);
        write(root, "Pneumo", "<Catalogue/>");
        WsServer server = new WsServer(0, root, "user", "secret");
        try {
            SitesTest.store("Ws", type, "http://127.0.0.1:" + server.getPort(), true, false);
            givenPreferences();
            importFrom(Arrays.asList("Cardio", "Pneumo"), "Cardio");
            assertImported();
        } finally {
            server.stop();
        }
    }

    @Test
    public void importFromAV7Site() throws Exception {
        importFromWebService(Site.TYPE_WS_V7);
    }

    @Test
    public void importFromAV8Site() throws Exception {
        importFromWebService(Site.TYPE_WS_V8);
    }

    private static void assertErrorShown() {
        String error = RuntimeEnvironment.getApplication().getString(R.string.catalogImportErrorMessage);
        // The error is shown as a toast, not a dialog; reset clears it so the next check cannot
        // pass on this one.
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    @Test
    public void aMissingCatalogueGivesItsStatus() throws Exception {
        WsServer server = new WsServer(0, tmp.newFolder(), "user", "secret");
        try {
            // The folder is empty, so there is no Cardio catalogue: the server answers with an
            // error status and HttpHelper.get throws instead of returning a body.
            assertThrows(HttpHelperStatusNotOkException.class,
                    () -> HttpHelper.get("http://127.0.0.1:" + server.getPort() + "/getcatalogue/Cardio", "user", "secret"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aServerThatRefusesOrFailsShowsTheErrorAndKeepsTheStoredCatalogue() throws Exception {
        // Seeds a good catalogue first, so the final counts show that none of the failed imports
        // replaced it.
        ImportCatalogueHelper.importCatalogue(CATALOGUE);
        File root = tmp.newFolder();
        // Truncated XML, written outside config: WsServer offers it, and parsing it fails.
        write(root, "Broken", "<Catalogue><LoginUserInfos>");
        FtpSite ftp = new FtpSite(root, "user", "secret");
        // A catalogue directory with no Catalogue.xml in it.
        new File(root, "config/Empty").mkdirs();
        WsServer server = new WsServer(0, root, "user", "secret");
        try {
            Site site = SitesTest.store("Ftp", Site.TYPE_FTP, ftp.address(), true, false);
            // Only Empty is offered over FTP, since Broken was written outside config.
            importFrom(Arrays.asList("Empty"), "Empty");
            assertErrorShown();

            // The V8 site becomes the selected one, so the next import goes through WsServer.
            SitesTest.select(SitesTest.store("V8", Site.TYPE_WS_V8, "http://127.0.0.1:" + server.getPort(), false, false));
            importFrom(Arrays.asList("Broken"), "Broken");
            assertErrorShown();

            // Another server: the JDK's HttpURLConnection keeps the credentials a host:port took.
            server.stop();
            server = new WsServer(0, root, "user", "secret");
            site = SitesTest.store("V7", Site.TYPE_WS_V7, "http://127.0.0.1:" + server.getPort(), false, false);
            // With the wrong password even the listing fails, so the error appears right after
            // menu_import and there is no list to click.
            site.setPassword("wrong");
            SitesTest.select(site);
            MainActivity main = SitesTest.openSites();
            shadowOf(main).clickMenuItem(R.id.menu_import);
            Background.settle();
            assertErrorShown();
        } finally {
            ftp.stop();
            server.stop();
        }
        // The same 4 users, 2 worktypes and 2 contexts that assertImported finds after a good
        // import.
        assertEquals(4, all(User.class).size());
        assertEquals(2, all(Worktype.class).size());
        assertEquals(2, all(fr.seltenex.vocalphone.models.Context.class).size());
    }
}
