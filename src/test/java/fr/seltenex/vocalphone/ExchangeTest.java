package fr.seltenex.vocalphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.SiteDao;
import fr.seltenex.vocalphone.dao.UserDao;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.stubs.ews.EwsServer;
import fr.seltenex.vocalphone.utils.Exchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Exchange sites through the app's screens, against the EWS stand-in on a loopback port.
 */
@RunWith(HttpClientRunner.class)
public class ExchangeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EwsServer server;
    private final MySqliteHelper helper = MySqliteHelper.getInstance();

    @Before
    public void startServer() throws Exception {
        File seed = tmp.newFolder("seed");
        mail(seed, "MobileConfigs", "KK.VSCFG:dr1", "<Catalogue><LoginUserInfos><LoginUserInfo><Role>Auteur</Role>"
                + "<LoginName>dr1</LoginName><Context>cardio</Context></LoginUserInfo></LoginUserInfos></Catalogue>");
        server = new EwsServer(0, seed, "bob", "secret");
    }

    @After
    public void stopServer() {
        server.stop();
        Exchange.clear();
    }

    @Test
    public void importsTheCatalogueOfTheSelectedExchangeSite() throws Exception {
        addSite("secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_sites));
        idle();

        shadowOf(main).clickMenuItem(R.id.menu_import);
        await(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof WorkflowFragment);

        assertEquals("dr1", new UserDao(helper.getReadableDatabase()).getAll().get(0).getLoginName());
    }

    @Test
    public void aMailboxThatRefusesTheLoginShowsTheInitError() throws Exception {
        addSite("wrong");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_sites));
        idle();

        shadowOf(main).clickMenuItem(R.id.menu_import);
        String error = main.getString(R.string.init_mail_box_error);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new UserDao(helper.getReadableDatabase()).getAll().isEmpty());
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

    private static void mail(File seed, String folder, String subject, String body) throws Exception {
        File dir = new File(seed, folder);
        dir.mkdirs();
        Files.write(new File(dir, subject.hashCode() + ".txt").toPath(), (subject + "\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background threads do their part meanwhile). */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
