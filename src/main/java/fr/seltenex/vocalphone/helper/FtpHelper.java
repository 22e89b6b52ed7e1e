package fr.seltenex.vocalphone.helper;

import android.util.Log;

import fr.seltenex.vocalphone.exceptions.RequestHelperException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Holds only static methods and a log tag, so each call builds and drops its own FTPClient and
 * calls share no state.
 */
public final class FtpHelper {

	private static final String TAG = "Ftp";

	/**
	 * Downloads one file as text over a session of its own. Any IOException from connect, login,
	 * transfer or a missing stream is printed and returns the initial "", so an empty file and a
	 * failure give the same result.
	 */
	public static String getFile(String urlWithPort, String filePath, String username, String password) {
		String response = "";
		int port = getPort(urlWithPort);
		String hostname = removePort(urlWithPort);
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(hostname, port);
			ftp.login(username, password);

			// In passive mode the client opens the data connection to the server, and this must be
			// set before retrieveFileStream opens that connection.
			ftp.enterLocalPassiveMode();

			InputStream in = ftp.retrieveFileStream(filePath);
			// A file the server can't send (missing, refused) gives no stream: same failure, "".
			if (in == null) {
				throw new IOException(ftp.getReplyString());
			}

			// close and disconnect run even when readStream fails; that exception then reaches the
			// outer catch, which disconnects a second time.
			try {
				response = readStream(in);
			} finally {
				in.close();
				ftp.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				ftp.disconnect();
			} catch (IOException disconnectEx) {
				disconnectEx.printStackTrace();
			}
		}
		return response;
	}


	public static String get(String urlWithAuth, String username, String password) throws RequestHelperException {
		String urlWithUserPwd = prepareFtpUrl(urlWithAuth, username, password);

		try {
			URL url = new URL(urlWithUserPwd);
			URLConnection urlConnection = url.openConnection();

			InputStream in = new BufferedInputStream(urlConnection.getInputStream());

			try {
				return readStream(in);
			} finally {
				in.close();
			}

		} catch (MalformedURLException e) {
			Log.e(TAG, "--->MalformedURLExceptions=" + e.getMessage());
			throw new RequestHelperException("httphelper.protocol.error");
		} catch (IOException e) {
			Log.e(TAG, "--->IOException=" + e.getMessage());
			throw new RequestHelperException("httphelper.protocol.error");
		}

	}

	/**
	 * readLine drops line endings and nothing is added back, so "a\nb\n" becomes "ab". The bytes
	 * are decoded with the platform default charset.
	 */
	private static String readStream(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		String total = "";
		String line;
		while ((line = r.readLine()) != null) {
			total += line;
		}

		return total;
	}

	/**
	 * Returns a client that is connected, logged in and in passive mode, and the caller must
	 * disconnect it. The connect timeout is 5000 ms, and a connect failure propagates as
	 * IOException.
	 */
	public static FTPClient connectToFTP(String urlBase, int port, String username, String password) throws IOException {

		Log.d("FTP", "FTP client connect (hostname = " + urlBase + ", port = " + port + ")");
		FTPClient client = new FTPClient();
		client.setConnectTimeout(5000);
		client.connect(urlBase, port);

		boolean success = client.login(username, password);
		if (!success) {
			// The exception is built before disconnecting so that getStatus can still query the
			// open connection.
			IOException refused = new IOException("Login failed " + client.getStatus());
			client.disconnect();
			throw refused;
		} else {
			client.enterLocalPassiveMode();
		}

		return client;
	}


	/**
	 * Uploads the main file, the two optional annexes and every entry of annexes into the folder
	 * given by the URL's path, all over one session. The first failed upload stops the rest and
	 * its RequestHelperException passes through; IOExceptions become "FTP.error". Returns "Fini"
	 * on success. annexes must not be null.
	 */
	public static String post(String url, File input, String username, String password, File annexe1, File annexe2, String filenameInput, String filenameAnnexe1, String filenameAnnexe2, HashMap<String, File> annexes) throws RequestHelperException {

		Log.d(TAG, "POST : " + url);
		String urlWithPort = removeProtocol(url);
		String hostname = getHost(urlWithPort);
		String path = getPath(urlWithPort);
		int port = getPort(urlWithPort);

		FTPClient client = null;

		try {
			client = connectToFTP(hostname, port, username, password);

			// Remote verification is an FTPClient setting, on by default, that rejects data
			// connections from a host other than the control host; a client with it off is treated
			// as a connection error.
			if (!client.isRemoteVerificationEnabled()) {
				Log.e(TAG, "Erreur de connexion au FTP");
				throw new RequestHelperException("FTP.error");
			}

			uploadFile(path, filenameInput, input, client);
			if (annexe1 != null) {
				uploadFile(path, filenameAnnexe1, annexe1, client);
			}
			if (annexe2 != null) {
				uploadFile(path, filenameAnnexe2, annexe2, client);
			}

			// Each key is the remote filename and each value the local file. HashMap iteration
			// sets the order, so the upload order isn't fixed.
			for (Map.Entry<String, File> entry : annexes.entrySet()) {
				String filename = entry.getKey();
				File annexe = entry.getValue();

				uploadFile(path, filename, annexe, client);
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw new RequestHelperException("FTP.error");
		} finally {

			// client is still null only when connectToFTP threw.
			if (client != null) {
				try {
					client.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "Fini";
	}

	/**
	 * Returns the names of the subfolders of path. A connect or login failure is thrown before the
	 * try, so it skips the log below; any other IOException is logged and rethrown after the
	 * disconnect.
	 */
	public static ArrayList<String> list(String urlWithPort, String path, String username, String password) throws IOException {
		ArrayList<String> folders = new ArrayList<>();
		FTPClient client = null;

		String urlWithoutPort = removeProtocol(urlWithPort);
		String hostname = getHost(urlWithoutPort);
		int port = getPort(urlWithoutPort);

		client = connectToFTP(hostname, port, username, password);

		Log.d("FTP", "list folders " + urlWithoutPort);
		try {
			// A path the server can't enter fails the listing, rather than listing the home folder.
			if (!client.changeWorkingDirectory(path)) {
				throw new IOException(client.getReplyString());
			}
			FTPFile[] files = client.listDirectories();
			for (int i = 0; i < files.length; i++) {
				String filename = files[i].getName();
				// "." and ".." name the folder itself and its parent, not subfolders, so they are
				// dropped.
				if (files[i].isDirectory() && !filename.equals(".") && !filename.equals("..")) {
					folders.add(filename);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "--->list = " + e.getMessage());

			e.printStackTrace();
			throw e;
		} finally {

			if (client != null) {
				try {
					client.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		Log.d(TAG, "--->folders.size = " + folders.size());


		return folders;
	}

	private static String removeProtocol(String urlWithProtocol) {
		if (urlWithProtocol.startsWith("ftp://")) {
			return urlWithProtocol.substring(6);
		}
		return urlWithProtocol;
	}

	/**
	 * Cuts at the last colon, so "srv:21" and "srv:21/a" both give "srv".
	 */
	private static String removePort(String urlWithPort) {
		int idx = urlWithPort.lastIndexOf(":");
		if (idx < 0) {
			return urlWithPort;
		}
		return urlWithPort.substring(0, idx);

	}


	/**
	 * Returns the text from the first "/" on, so "srv:21/in" gives "/in". With no "/", the whole
	 * string is returned as the path; for example, "srv:21" gives "srv:21".
	 */
	public static String getPath(String urlWithPort) {
		String withoutProtocol = removeProtocol(urlWithPort);


		int idx = withoutProtocol.indexOf("/");
		if (idx < 0) {
			return withoutProtocol;
		}


		return withoutProtocol.substring(idx);
	}

	/**
	 * Cuts at the first colon, or at the first slash when there is no colon: "srv:21/in" and
	 * "srv/in" both give "srv".
	 */
	public static String getHost(String urlWithProtocolAndPort) {
		String host = removeProtocol(urlWithProtocolAndPort);
		int idx = host.indexOf(":");
		if (idx < 0) {
			idx = host.indexOf("/");
			if (idx < 0) {
				return host;
			}
		}
		return host.substring(0, idx);
	}

	/**
	 * Port defaults to 21.
	 */
	private static int getPort(String urlWithPort) {
		String url = removeProtocol(urlWithPort);

		int port = FTP.DEFAULT_PORT;
		int idxPort = url.lastIndexOf(":");
		int idxPath = url.indexOf("/");

		try {
			// The port is the text after the last colon, ending at the first "/" when that slash
			// comes later. For example, "srv:2121/in" gives 2121, and so does "srv:2121".
			if (idxPort >= 0) {
				if ((idxPath > 0) && (idxPath > idxPort)) {
					port = Integer.valueOf(url.substring(idxPort + 1, idxPath));
				} else {
					port = Integer.valueOf(url.substring(idxPort + 1));
				}
			}
		} catch (NumberFormatException e) {
			// A non-numeric port such as "srv:abc" is printed, and 21 is kept.
			e.printStackTrace();
		}

		Log.v(TAG, "--->port = " + port);

		return port;

	}

	/**
	 * Envoie un fichier au serveur FTP dans le dossier path.
	 */
	private static void uploadFile(String path, String filename, File leFichier, FTPClient client) throws RequestHelperException {
		Log.d(TAG, "Upload path FTP : " + path);
		Log.d(TAG, "Upload Filename FTP : " + filename);


		// try-with-resources closes the local file after each store, whether it succeeded or
		// failed.
		try (FileInputStream fInputStream = new FileInputStream(leFichier)) {

			// Binary type sends the bytes unchanged, whereas ASCII mode may rewrite line endings.
			client.setFileType(FTP.BINARY_FILE_TYPE);
			// The directory is set before every store, so each filename resolves against the same
			// path. Both report a refusal by returning false, which fails the upload.
			if (!client.changeWorkingDirectory(path) || !client.storeFile(filename, fInputStream)) {
				throw new IOException(client.getReplyString());
			}

			Log.d("FTP", "Store file OK " + filename);

		} catch (FileNotFoundException e) {
			// A missing local file fails before the session is used, so the client stays connected
			// for the caller's own disconnect.
			e.printStackTrace();
			throw new RequestHelperException("httphelper.protocol.error");
		} catch (Exception e) {
			// Any other failure disconnects the session here, and post's finally then disconnects
			// it again.
			e.printStackTrace();
			try {
				client.disconnect();
			} catch (Exception disconnectEx) {
				disconnectEx.printStackTrace();
			}
			throw new RequestHelperException("httphelper.protocol.error");
		}
	}

	private static void uploadFile(String urlStr, File file) throws IOException {

		Log.d(TAG, "--->uploadFile urlStr=" + urlStr + " file=" + file.getAbsolutePath() + " file exists=" + file.exists());


		URL url = new URL(urlStr);
		URLConnection urlConnection = url.openConnection();

		urlConnection.setDoInput(false);
		urlConnection.setDoOutput(true);

		OutputStream out = urlConnection.getOutputStream();


		InputStream in = new FileInputStream(file);

		final int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int read;

		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}

		in.close();
		out.close();
	}

	private static String prepareFtpUrl(String urlWithProtocol, String username, String password) {
		return "ftp://" + username + ":" + password + "@" + removeProtocol(urlWithProtocol);
	}
}
