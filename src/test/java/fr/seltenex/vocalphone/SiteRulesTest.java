/*
 * Checks the rules the site jobs rely on. FtpHelper must split addresses into host and path, and
 * list a folder against a real FtpSite. ImportCatalogueHelper must replace the catalogue when
 * users come in, while worktypes alone add to it. MainRestService must read directory names and
 * catalogue text from a local WsServer for both web-service site types. Each test that starts a
 * server stops it in finally.
 */
package fr.seltenex.vocalphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.seltenex.vocalphone.exceptions.RequestHelperException;
import fr.seltenex.vocalphone.helper.FtpHelper;
import fr.seltenex.vocalphone.helper.ImportCatalogueHelper;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.models.User;
import fr.seltenex.vocalphone.models.Worktype;
import fr.seltenex.vocalphone.services.MainRestService;
import fr.seltenex.vocalphone.services.MainRestService_;
import fr.seltenex.vocalphone.standin.WsServer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the site jobs rest on: FTP addresses, catalogue import, reading the web services' replies. */
@RunWith(RobolectricTestRunner.class)
public class SiteRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void ftpAddressesGiveHostPortAndPath() throws Exception {
        // The host is found with or without a scheme and port; the path keeps everything after
        // host:port.
        assertEquals("host", FtpHelper.getHost("ftp://host:2121/in"));
        assertEquals("host", FtpHelper.getHost("host/in"));
        assertEquals("/in/x", FtpHelper.getPath("ftp://host:2121/in/x"));
        FtpSite ftp = new FtpSite(tmp.getRoot(), "u", "p");
        try {
            // The folder is created while the server runs; listing "config" returns its subfolder
            // names.
            new File(tmp.getRoot(), "config/Cardio").mkdirs();
            // The port ends where the path starts, as in an upload address.
            assertEquals(Collections.singletonList("Cardio"), FtpHelper.list("ftp://" + ftp.address() + "/import/", "config", "u", "p"));
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void usersReplaceTheCatalogueAndWorktypesAloneAddToIt() throws Exception {
        // A full catalogue is imported first, so the next import can be seen replacing it.
        ImportCatalogueHelper.importCatalogue(CatalogueImportTest.CATALOGUE);
        // Only a secretary's groups become users.
        ImportCatalogueHelper.importCatalogue("<Catalogue><LoginUserInfos>"
                + "<LoginUserInfo><Role>Auteur</Role><LoginName>a</LoginName><Groupe>g1;g2</Groupe></LoginUserInfo>"
                + "<LoginUserInfo><Role>Secretaire</Role><LoginName>s</LoginName><Groupe></Groupe></LoginUserInfo>"
                + "</LoginUserInfos></Catalogue>");
        List<User> users = CatalogueImportTest.all(User.class);
        assertEquals(2, users.size());
        assertEquals("s", users.get(1).getLoginName());
        // Importing users emptied the worktypes and contexts that came with the full catalogue.
        assertTrue(CatalogueImportTest.all(Worktype.class).isEmpty());
        assertTrue(CatalogueImportTest.all(fr.seltenex.vocalphone.models.Context.class).isEmpty());

        // This import holds only worktypes, so the two users stay.
        ImportCatalogueHelper.importCatalogue("\uFEFFu003cCatalogueu003e<Worktype>Note;;</Worktype>"
                + "<Worktype>Memo;Word</Worktype>u003c/Catalogueu003e");
        assertEquals(2, CatalogueImportTest.all(User.class).size());
        List<Worktype> worktypes = CatalogueImportTest.all(Worktype.class);
        assertEquals("Note", worktypes.get(0).getName());
        // Empty fields read as null: "Note;;" has no type, and "Memo;Word" has a type but no
        // secretary.
        assertNull(worktypes.get(0).getType());
        assertEquals("Word", worktypes.get(1).getType());
        assertNull(worktypes.get(1).getSecretary());
    }

    private static Site site(int type, WsServer server) {
        Site site = new Site();
        site.setType(type);
        // Points at the running server's port with the credentials it was started with.
        site.setAddress("http://127.0.0.1:" + server.getPort());
        site.setLogin("u");
        site.setPassword("p");
        return site;
    }

    @Test
    public void webServiceRepliesAreReadBack() throws Exception {
        // An attribute, a newline and indentation show whether the reply comes back unchanged.
        String xml = "<C a=\"1\">\n  <D>x</D>\n</C>";
        CatalogueImportTest.write(tmp.getRoot(), "Dr Martin", xml);
        WsServer server = new WsServer(0, tmp.getRoot(), "u", "p");
        try {
            MainRestService rest = MainRestService_.getInstance_(RuntimeEnvironment.getApplication());
            Site v7 = site(Site.TYPE_WS_V7, server);
            Site v8 = site(Site.TYPE_WS_V8, server);
            assertEquals(Arrays.asList("Dr Martin"), rest.getDirectories(v7));
            assertEquals(Arrays.asList("Dr Martin"), rest.getDirectories(v8));
            assertEquals(xml, rest.getCatalogue("Dr Martin", v7));
            // The v7 reply must equal the file; a v8 reply need only start with it.
            assertTrue(rest.getCatalogue("Dr Martin", v8).startsWith(xml));
            try {
                // An unknown directory must raise RequestHelperException; a normal return fails
                // the test.
                rest.getCatalogue("None", v8);
                throw new AssertionError("no catalogue read");
            } catch (RequestHelperException expected) {
            }
        } finally {
            server.stop();
        }
    }
}
