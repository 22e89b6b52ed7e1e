/*
 * Starts an embedded Apache FtpServer on the loopback address for tests, after creating the config
 * and import folders under the given root. A single user, with the given login and password, has
 * write permission and the root as home. The constructor starts the server at once, so the object
 * is ready when it returns. address() gives host and port for typing into the site editor, and
 * stop() shuts the server down.
 */
package fr.seltenex.vocalphone;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * A real FTP server (Apache FtpServer) on a free loopback port, serving root to one user:
 * root/config/NAME/Catalogue.xml for the catalogues, root/import/ for the uploads.
 */
public final class FtpSite {

    private final FtpServer server;
    public final int port;

    public FtpSite(File root, String login, String password) throws Exception {
        new File(root, "config").mkdirs();
        new File(root, "import").mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, so tests can run side by side; the real number
        // is only known once the server has started.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(login);
        user.setPassword(password);
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        // The user is saved into the factory's user manager, which is the only account the server
        // knows.
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        // Read after start(), because before binding the listener still holds 0; the cast reaches
        // the listener by the name it was added under.
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /** The address as typed in the site editor. */
    public String address() {
        return "127.0.0.1:" + port;
    }

    public void stop() {
        // Callers stop the server in a finally block so its port is released even when an
        // assertion fails.
        server.stop();
    }
}
