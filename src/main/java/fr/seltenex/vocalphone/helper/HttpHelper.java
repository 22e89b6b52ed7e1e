/*
 * Sends authenticated HTTP requests and returns the response body as text. postFiles writes a
 * multipart/form-data body by hand over HttpURLConnection, one part per map entry, with a Basic
 * Authorization header; the package-level post adds its files to the annexes map and delegates to
 * postFiles. get reads a URL with credentials supplied by the process-wide default Authenticator,
 * and the private post sends a MultipartEntity through an Apache HttpClient built by
 * getDefaultHttpClient. A status of 400 or above becomes HttpHelperStatusNotOkException, and other
 * failures become RequestHelperException with a message key.
 */
package fr.seltenex.vocalphone.helper;

import android.util.Base64;
import android.util.Log;

import fr.seltenex.vocalphone.exceptions.HttpHelperStatusNotOkException;
import fr.seltenex.vocalphone.exceptions.RequestHelperException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;

/**
 * Holds only static methods and constants; boundary is shared by every multipart body this class
 * writes, so it must not appear inside any part's data.
 */
public final class HttpHelper {
	
	/**
	 * Each part begins with "--" plus boundary, and the body ends with "--" plus boundary plus
	 * "--". The same value goes into the Content-Type header so the server can split the body.
	 */
	private static final String boundary = "**_*_*_*_*_**";
	private static final String TAG = "HttpHelper";
	
	/**
	 * Puts the main file and the first annex into annexes under their filenames and posts every
	 * entry; annexe2 is added only when both it and its name are non-null. The caller's map is
	 * changed in place, and a repeated name replaces the earlier entry, so that name is sent once.
	 */
	@SuppressWarnings("unchecked")

	static String post(String url, File input, String username, String password, File annexe1, File annexe2, String filenameInput, String filenameAnnexe1, String filenameAnnexe2, HashMap<String, File> annexes) throws RequestHelperException {
		
		annexes.put(filenameInput, input);
		annexes.put(filenameAnnexe1, annexe1);
		if ((annexe2 != null) && (filenameAnnexe2 != null)) {
			annexes.put(filenameAnnexe2, annexe2);
		}
		
		return postFiles(url, username, password, annexes);
	}
    
    /**
     * Returns the body, with lines joined and no separator, when the status is below 400.
     * Otherwise it throws HttpHelperStatusNotOkException carrying the code and the reason phrase.
     * A malformed URL or an I/O failure while sending becomes "httphelper.protocol.error".
     */
    static String postFiles(String url, String username, String password, HashMap<String, File> files) throws RequestHelperException {
    	HttpURLConnection connection;
    	DataOutputStream outputStream;

    	// Caps each write at 1024 bytes; for example, a 2500-byte file is written as 1024, 1024
    	// and 452.
    	int maxBufferSize = 1024;

        try
        {
            URL oUrl = new URL(url);
            connection = (HttpURLConnection) oUrl.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");

            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setRequestProperty("test", "test");
            
            
            // The header value is "user:pass" in the default charset, Base64-encoded with no line
            // breaks, because a newline would break the header; for example, "u:p" becomes "dTpw".
            String authN = username + ":" + password;
           String authStringEnc = new String(Base64.encode(authN.getBytes(), Base64.NO_WRAP));
           
            connection.setRequestProperty("Authorization", "Basic " + authStringEnc);


            // Opening the output stream connects, and a connected HttpURLConnection rejects new
            // request properties, so every header must be set above this line.
            outputStream = new DataOutputStream(connection.getOutputStream());
            
            for (Map.Entry<String, File> entry : files.entrySet()) {
            
            	String filename = entry.getKey();
            	File file = entry.getValue();
            	
            	//set up a byte array the same size as the file, create a FileInputStream of the file, then read those bytes into the array.  
            	FileInputStream fileInputStream = new FileInputStream(file);
            	// The whole file is loaded into one array sized by its length cast to int.
            	int size = (int) file.length();
            	
            	byte[] bytes = new byte[size];
            	fileInputStream.read(bytes);
            	fileInputStream.close();

            	outputStream.writeBytes("--" + boundary + "\r\n");

                // The map key is used as both the form field name and the file name, and no
                // per-part Content-Type is written.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + filename + "\";filename=\"" + filename + "\"\r\n");

                outputStream.writeBytes("\r\n");


                // we read the bytes from the array, writing a max of maxBufferSize with each write.  
                int bytesWritten = 0;
                while (bytesWritten < size) {
                	int sizeToWrite = Math.min(size - bytesWritten, maxBufferSize);
                	outputStream.write(bytes, bytesWritten, sizeToWrite);
                	bytesWritten += sizeToWrite;
                }


                // A CRLF ends the part's data before the next delimiter line.
                outputStream.writeBytes("\r\n");
            }
            // The closing delimiter follows the last part only: a server stops reading parts there.
            outputStream.writeBytes("--" + boundary + "--" + "\r\n");

            
            // The body is flushed and closed before any response call, so the full request is
            // written before the response is read.
            outputStream.flush();
            outputStream.close();

            Log.d(TAG, "--->response Msg=" + connection.getResponseMessage());
            
            // Any code below 400, including redirects, counts as success.
            if (connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream in = connection.getInputStream();
                BufferedReader inD = new BufferedReader(new InputStreamReader(in));
                String nextLine;
                try {
                	StringBuilder sb = new StringBuilder();
                	while ((nextLine = inD.readLine()) != null) {
	                	sb.append(nextLine);
	                }
                	return sb.toString();
                } catch (IOException e) {
                	LogHelper.exception(e);
                	throw new RequestHelperException("httphelper.io.error");
                } finally {
                	// Runs on both the return path and the read-error path, releasing the reader
                	// and the connection.
                	inD.close();
                	connection.disconnect();
                }
            } else {
            	HttpHelperStatusNotOkException exception = new HttpHelperStatusNotOkException();
            	exception.setHttpStatusCode(connection.getResponseCode());
            	// The exception carries the reason phrase here, whereas get and the private post
            	// put the response body in it.
            	exception.setResponse(connection.getResponseMessage());
            	Log.e(TAG, "--->response=" +connection.getResponseMessage());
                throw exception;
            }
            
        }
        catch (MalformedURLException e)
        {
            throw new RequestHelperException("httphelper.protocol.error");
        }
        catch (IOException e)
        {
            LogHelper.exception(e);
            throw new RequestHelperException("httphelper.protocol.error");
        }

    }

	/**
	 * Sends a prepared MultipartEntity through a new HttpClient whose credentials apply to any
	 * host and port. The whole body is read first; the status then decides whether it is returned
	 * or put into HttpHelperStatusNotOkException.
	 */
	private static String post(String url, String username, String password,
			MultipartEntity multipartContent) throws RequestHelperException {
		HttpPost request;
		// An unparsable URL makes the HttpPost constructor throw IllegalArgumentException, which
		// is mapped to the protocol error.
		try {
			request = new HttpPost(url);
		} catch (IllegalArgumentException e) {
			throw new RequestHelperException("httphelper.protocol.error");
		}
		BasicHttpContext localcontext = new BasicHttpContext();
		CredentialsProvider credentialProvider = new BasicCredentialsProvider();
		credentialProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
		    new UsernamePasswordCredentials(username, password));
		request.setEntity(multipartContent);

		DefaultHttpClient httpClient;
		try {
			// Each checked exception that client setup can declare maps to
			// "httphelper.protocol.error" after logging.
			httpClient = getDefaultHttpClient();
		} catch (KeyManagementException e) {
			LogHelper.exception(e);
			throw new RequestHelperException("httphelper.protocol.error");
		} catch (UnrecoverableKeyException e) {
			LogHelper.exception(e);
			throw new RequestHelperException("httphelper.protocol.error");
		} catch (KeyStoreException e) {
			LogHelper.exception(e);
			throw new RequestHelperException("httphelper.protocol.error");
		} catch (NoSuchAlgorithmException e) {
			LogHelper.exception(e);
			throw new RequestHelperException("httphelper.protocol.error");
		} catch (CertificateException e) {
			LogHelper.exception(e);
			throw new RequestHelperException("httphelper.protocol.error");
		} catch (IOException e) {
			LogHelper.exception(e);
			throw new RequestHelperException("httphelper.protocol.error");
		}
		httpClient.setCredentialsProvider(credentialProvider);
		HttpResponse response;
		try {
			response = httpClient.execute(request, localcontext);
			
		} catch (ClientProtocolException e) {
			LogHelper.exception(e);
			throw new RequestHelperException("httphelper.protocol.error");
		} catch (IOException e) {
			// A network failure during execute becomes "httphelper.io.error" without being logged.
			throw new RequestHelperException("httphelper.io.error");
		}
		BufferedReader r;
		try {
			// getContent throws IllegalStateException when the content stream can't be created,
			// and that maps to "httphelper.state.error".
			r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		} catch (IllegalStateException e) {
			LogHelper.exception(e);
			throw new RequestHelperException("httphelper.state.error");
		} catch (IOException e) {
			LogHelper.exception(e);
			throw new RequestHelperException("httphelper.io.error");
		}
		try {
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
			    total.append(line);
			}
			// The status is checked only after the body has been read, so an error response's body
			// is available for the exception.
			if (response.getStatusLine().getStatusCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
				return total.toString();
			} else {
				HttpHelperStatusNotOkException exception = new HttpHelperStatusNotOkException();
            	exception.setHttpStatusCode(response.getStatusLine().getStatusCode());
            	exception.setResponse(total.toString());
            	Log.e(TAG, "--->response=" +total.toString());
                throw exception;
			}
		} catch (IOException e) {
			LogHelper.exception(e);
			throw new RequestHelperException("httphelper.io.error");
		}
		
	}
	
	/**
	 * Installs a process-wide default Authenticator holding login and password, which the platform
	 * asks when a server requests authentication. It stays set after the call until the next get
	 * replaces it. Returns the body for statuses below 400; for 400 and above the body goes into
	 * the thrown exception.
	 */
	public static String get(final String url, final String login, final String password) throws RequestHelperException {
		Authenticator.setDefault (new Authenticator() {
		    protected PasswordAuthentication getPasswordAuthentication() {
		        return new PasswordAuthentication(
		                login, password.toCharArray());
		    }
		});
		URL uri;
		try {
			uri = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			LogHelper.exception(e);
			throw new RequestHelperException("httphelper.protocol.error");
		}
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) uri.openConnection();
			// Status 400 and above makes getInputStream throw, so the body is read from the error
			// stream, which is null when the server sent none.
			InputStream stream = urlConnection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? urlConnection.getInputStream() : urlConnection.getErrorStream();
			// A missing error stream is replaced by an empty one, so the read loop still runs and
			// total becomes "".
			BufferedInputStream in = new BufferedInputStream(stream != null ? stream : new ByteArrayInputStream(new byte[0]));
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			String line;
			String total;
			try {
				StringBuilder sb = new StringBuilder();
				while ((line = r.readLine()) != null) {
					// Unlike the other readers here, each line keeps a trailing newline: lines "a"
					// and "b" give "a\nb\n".
					sb.append(line).append("\n");
				}
				total = sb.toString();
			} catch (IOException e) {
				LogHelper.exception(e);
				throw new RequestHelperException("httphelper.io.error");
			} finally {
				try {
					// Closing the reader also closes the connection's stream; a failure there also
					// becomes "httphelper.io.error".
					r.close();
				} catch (IOException e) {
					LogHelper.exception(e);
					throw new RequestHelperException("httphelper.io.error");
				}
			}
					
			// HttpURLConnection caches the status from the first getResponseCode call, so reading
			// it again sends no second request.
			int status = urlConnection.getResponseCode();
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				HttpHelperStatusNotOkException exception = new HttpHelperStatusNotOkException();
				exception.setHttpStatusCode(status);
				exception.setResponse(total);
				Log.e(TAG, "--->status = " + status);
				Log.e(TAG, "--->response = " + total);
				throw exception;
			}
			return total;
		} catch (IOException e) {
			e.printStackTrace();
			LogHelper.exception(e);
			// I/O errors while opening the connection or getting the status map to
			// "httphelper.protocol.error", while errors reading the body map to
			// "httphelper.io.error" above.
			throw new RequestHelperException("httphelper.protocol.error");
		} finally {
			// Runs on every path once the connection is open, including when the status exception
			// is thrown.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
	}
	
	/**
	 * Builds a client using HTTP/1.1 and UTF-8 content, with plain sockets on port 80 and the
	 * library's default SSL socket factory on 443. The thread-safe connection manager allows
	 * sharing, but each call to the private post builds a new client.
	 */
	private static DefaultHttpClient getDefaultHttpClient() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, KeyManagementException, UnrecoverableKeyException {
	    SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();

	    HttpParams params = new BasicHttpParams();
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	    SchemeRegistry registry = new SchemeRegistry();
	    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    registry.register(new Scheme("https", factory, 443));

	    ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	    return new DefaultHttpClient(ccm, params);
	}
	
	/**
	 * on encode pour être sur qu'il n'y a aucun caractere special
	 */
	public static String encodeUrl(String uriText) throws RequestHelperException {
		String ret = null;
		
		try {
			// Uses form-style encoding, where spaces become "+" and reserved characters become
			// percent escapes; for example, "a b/c" gives "a+b%2Fc", so a whole URL would have its
			// "://" and "/" escaped too.
			ret = URLEncoder.encode(uriText, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogHelper.exception(e);
			throw new RequestHelperException("httphelper.bad.url.error");
		}
		
		return ret;
	}

	/**
	 * Writes one plain form field in the same part layout as postFiles but with no filename. For
	 * example, key "id" with value "7" produces the delimiter line, a Content-Disposition line
	 * with name="id", a blank line, then "7".
	 */
	private static void writeParam(final DataOutputStream dos, final String key, final String value)
            throws IOException {
        dos.writeBytes("--" + boundary + "\r\n");
        dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
        dos.writeBytes("\r\n");
        dos.writeBytes(value + "\r\n");
    }
	
}
