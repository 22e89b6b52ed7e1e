/*
 * Sends a recorded dictation to a configured site and fetches per-site configuration, choosing
 * FTP, Exchange or HTTP transport from the Site's type and isFTP flag. emettreDictee encodes the
 * audio, writes the dictation metadata to a private XML file, gathers photos, posts everything and
 * then checks the reply. getCatalogue and getDirectories each make a single fetch. JSON endpoints
 * reply with an object wrapped in a quoted, escaped string, so cleanRestResponse unwraps it before
 * Jackson maps it to a RestResponse subclass. The URL path fields stay unset until a subclass
 * fills them, as MainRestService_ does from string resources.
 */
package fr.seltenex.vocalphone.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.seltenex.vocalphone.MyApplication;
import fr.seltenex.vocalphone.RecordActivity;
import fr.seltenex.vocalphone.exceptions.MainRestServiceException;
import fr.seltenex.vocalphone.exceptions.RequestHelperException;
import fr.seltenex.vocalphone.helper.FtpHelper;
import fr.seltenex.vocalphone.helper.HttpHelper;
import fr.seltenex.vocalphone.helper.LogHelper;
import fr.seltenex.vocalphone.helper.RequestHelper;
import fr.seltenex.vocalphone.helper.SpeexHelper;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.models.User;
import fr.seltenex.vocalphone.services.entity.ListRestResponse;
import fr.seltenex.vocalphone.services.entity.StringRestResponse;
import fr.seltenex.vocalphone.services.entity.XmlWebServices;
import fr.seltenex.vocalphone.utils.Exchange;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class MainRestService {
	/**
	 * Path appended to the site address for uploads to sites that are neither FTP, Exchange nor
	 * TYPE_WS_V8.
	 */
	protected String urlEmettreDictee;
	
	protected String urlCheckLogin;
	
	/**
	 * Path template for catalogue requests on non-V8 HTTP sites; getCatalogue passes it to
	 * String.format with the URL-encoded name as the argument.
	 */
	protected String urlGetCatalogue;
	
	/**
	 * Path for directory listings on sites that are neither FTP nor TYPE_WS_V8.
	 */
	protected String urlGetDirectories;
	
	protected String typeLicense;
	
	WifiManager wifiManager;

	/**
	 * Uploads one dictation and throws unless the server answers with the expected success text.
	 * Each failure becomes a MainRestServiceException carrying a message key instead of the
	 * underlying exception. The speex copies are written to the cache directory and deleted only
	 * after the transport call returns, so an exception from the post leaves them in place.
	 */
	@SuppressWarnings("resource")
	public void emettreDictee(Dictee dictee, Site site, User user) throws MainRestServiceException, RequestHelperException {
		Context context = MyApplication.getAppContext();
		
		// Uploaded names are built from the UID, while the local recordings are looked up by
		// numeric id. For example, UID abc gives abc.xml, abc.wav and abc-i.wav.
		String refDictee = dictee.getUID();
		String nameDictee = refDictee+".xml";
		String nameVoiceLeft = refDictee+".wav";
		String nameVoiceRight = refDictee+"-i.wav";
		
		File voiceLeft = RecordActivity.getStreamFile(dictee.getId().toString());
		File voiceRight = RecordActivity.getStreamFile(dictee.getId().toString()+"-i");
		// The second channel is optional. From here on null means only one audio file is sent,
		// although nameVoiceRight still holds a default name.
		if(!voiceRight.exists()) voiceRight = null;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Any stored value other than speex sends the raw recordings unchanged.
		String strFormat = preferences.getString("format", "speex");
		File fileVoiceLeft = null;
		File fileVoiceRight = null;
		
		if(strFormat.equals("speex")) {
			try {
				nameVoiceLeft = refDictee+".spx";
				fileVoiceLeft = new File(context.getCacheDir(), nameVoiceLeft);
				SpeexHelper.encode(voiceLeft, fileVoiceLeft);
				if(voiceRight != null) {
					nameVoiceRight = refDictee+"-i.spx";
					fileVoiceRight = new File(context.getCacheDir(), nameVoiceRight);
					SpeexHelper.encode(voiceRight, fileVoiceRight);
					// Reassigned so the post sends the encoded right file; the encoded left file
					// travels through fileVoiceLeft.
					voiceRight = fileVoiceRight;
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new MainRestServiceException("MainRestService.speex.error");
			}
		} else {
			fileVoiceLeft = voiceLeft;
		}
		
		String response;
		
		Serializer serializer = new Persister();
		
		// The XML refers to the audio by the names chosen above, so it must be built after the
		// speex branch has renamed them to .spx.
		XmlWebServices xmlWebServices = new XmlWebServices(dictee, user, nameVoiceLeft, nameVoiceRight);
		
        FileOutputStream fos;
        try {
            // The XML is stored under the numeric id, while the uploaded name uses the UID.
            // getFileStreamPath below reads it back under the same id-based name.
            fos = context.openFileOutput(dictee.getId()+".xml", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            LogHelper.exception(e);
            throw new MainRestServiceException("MainRestService.xml.data.error");
        }
        try {
            serializer.write(xmlWebServices, fos);
        } catch (Exception e) {
            LogHelper.exception(e);
            // Closed here before rethrowing so that a failed write does not leave the stream open.
            try {
                fos.close();
            } catch (IOException e1) {
                LogHelper.exception(e1);
            }
            throw new MainRestServiceException("MainRestService.xml.data.error");
        }
        try {
            fos.close();
        } catch (IOException e) {
            LogHelper.exception(e);
            throw new MainRestServiceException("MainRestService.xml.data.error");
        }
        
        File fileDictee = context.getFileStreamPath(dictee.getId()+".xml");
        
        File dir=new File(context.getFilesDir(),"photos/"+dictee.getId().toString());
        HashMap<String, File> extraFiles= new HashMap<String, File>();
    	// dir.list() returns null when the photo folder does not exist, which leaves extraFiles
    	// empty. Its order is unspecified, so the indexes follow the file system's order; two
    	// photos become UID-pictures-0.jpg and UID-pictures-1.jpg.
    	String[] fichiersJPG=dir.list();
    	if (fichiersJPG!=null){
	    	for (int ind=0;ind<fichiersJPG.length;ind++){
	    		extraFiles.put(refDictee+"-pictures-"+ind+".jpg", new File(dir,fichiersJPG[ind]));
	    	}
    	}
        if(site.getType().equals(Site.TYPE_EXCHANGE)) {
	    	try {
	    		Exchange exchange = Exchange.getInstance();
	    		
	    		// This exception is also caught by the block below and rethrown with the same key.
	    		if(exchange==null) throw new MainRestServiceException("Exchange.error");
	    		
	    		response = exchange.post(refDictee, dictee, fileDictee, fileVoiceLeft, voiceRight, nameDictee, nameVoiceLeft, nameVoiceRight, extraFiles);
			} catch (Exception e) {
				e.printStackTrace();
				throw new MainRestServiceException("Exchange.error");
			}
        } else {
        	String addressWithProtocol = site.getAddressWithProtocol();
        	
        	// FTP takes precedence over the type: an FTP site uploads to /import/, a TYPE_WS_V8
        	// site to /upload.php, and any other site to urlEmettreDictee.
        	String url = (site.isFTP()) ? addressWithProtocol+"/import/" : ((site.getType().equals(Site.TYPE_WS_V8)) ? addressWithProtocol+"/upload.php" : addressWithProtocol+urlEmettreDictee);
	        response = RequestHelper.post(url, fileDictee, site.getLogin(), site.getPassword(), fileVoiceLeft, voiceRight, nameDictee, nameVoiceLeft, nameVoiceRight, extraFiles);
        }
		
		// Only the speex branch created temporary files. In wav mode fileVoiceLeft is the
		// recording itself and must not be deleted.
		if(strFormat.equals("speex")) {
			fileVoiceLeft.delete();
			
			if(fileVoiceRight != null) fileVoiceRight.delete();
		}
		
		if(response == null) {
			throw new MainRestServiceException("MainRestService.missing.data.error");
		} else if(site.isFTP() || site.getType().equals(Site.TYPE_WS_V8) || site.getType().equals(Site.TYPE_EXCHANGE)) {
			if(!response.equals("Fini"))
				throw new MainRestServiceException("FTP.error");
		} else {
			ObjectMapper mapper = new ObjectMapper();
			
			StringRestResponse restResponse;
			try {
				// cleanRestResponse strips the outer quoting first, because Jackson cannot read
				// the escaped string as an object.
				restResponse = mapper.readValue(cleanRestResponse(response), StringRestResponse.class);
			} catch (JsonParseException e) {
	            LogHelper.exception(e);
	            throw new MainRestServiceException("MainRestService.json.data.error");
			} catch (JsonMappingException e) {
	            LogHelper.exception(e);
	            throw new MainRestServiceException("MainRestService.json.data.error");
			} catch (IOException e) {
	            LogHelper.exception(e);
	            throw new MainRestServiceException("MainRestService.json.data.error");
			}
			
			if(!restResponse.getResultStr().equals("Fini")) {
				throw new MainRestServiceException("MainRestService.missing.result.error");
			}
		}
	}

	/**
	 * Returns the catalogue document for the given name. The site type decides the
	 * post-processing, whatever the transport: V8 text is unwrapped, V7 text is parsed as JSON and
	 * its resultStr returned, and any other type is returned as received.
	 */
	public String getCatalogue(String name, Site site) throws MainRestServiceException, RequestHelperException
	{
		Integer type = site.getType();
		String addressWithProtocol = site.getAddressWithProtocol();
		
		String url;
		String response;

		if(site.isFTP()) {
			// On FTP the url string is only logged; FtpHelper receives the bare address and the
			// path separately.
			String ftpfile = "/config/"+name+"/Catalogue.xml";
			url = addressWithProtocol+ftpfile;
			Log.d("MainRestService", "--->ftp url="+url);
			response = FtpHelper.getFile(site.getAddress(), ftpfile, site.getLogin(), site.getPassword());
		}else {
			if(type.equals(Site.TYPE_WS_V8))
				url = addressWithProtocol + "/getconfigxml.php?name=" + HttpHelper.encodeUrl(name);
			else
				url = String.format(addressWithProtocol+urlGetCatalogue, HttpHelper.encodeUrl(name));
		response = RequestHelper.get(url, site.getLogin(), site.getPassword());
		}
		Log.d("MainRest", "--->url="+url);
		// An empty body counts as missing data, just like null.
		if(response == null || response.isEmpty()) {
			throw new MainRestServiceException("MainRestService.missing.data.error");
		}
		
		if(!type.equals(Site.TYPE_WS_V7))
			return type.equals(Site.TYPE_WS_V8) ? cleanRestResponse(response) : response;
		
		ObjectMapper mapper = new ObjectMapper();
		
		StringRestResponse restResponse;
		try {
			restResponse = mapper.readValue(cleanRestResponse(response), StringRestResponse.class);
		} catch (JsonParseException e) {
            LogHelper.exception(e);
            throw new MainRestServiceException("MainRestService.json.data.error");
		} catch (JsonMappingException e) {
            LogHelper.exception(e);
            throw new MainRestServiceException("MainRestService.json.data.error");
		} catch (IOException e) {
            LogHelper.exception(e);
            throw new MainRestServiceException("MainRestService.json.data.error");
		}
		
		return restResponse.getResultStr();
	}
	
    /**
     * Lists the configuration directories available on the site. FTP sites list the remote config
     * folder. HTTP sites return either newline-separated text or a quoted JSON envelope.
     */
    public List<String> getDirectories(Site site) throws MainRestServiceException, RequestHelperException {
    	String addressWithProtocol = site.getAddressWithProtocol();
    	
    	if(site.isFTP()) {
    		try {
				return FtpHelper.list(addressWithProtocol, "config", site.getLogin(), site.getPassword());
			} catch (IOException e) {
    			throw new MainRestServiceException("MainRestService.missing.data.error");
			}
    	} else {
	    	String url = (site.getType().equals(Site.TYPE_WS_V8)) ? addressWithProtocol+"/getlist.php" : addressWithProtocol+urlGetDirectories;
	    	Log.d("MainRest", "--->url="+url);
	    	String response = RequestHelper.get(url, site.getLogin(), site.getPassword());
	    	
	    	if(response == null)
	    		throw new MainRestServiceException("MainRestService.missing.data.error");
	    	
	    	Log.d("MainRest", "--->response="+response);
	    	
	    	// A JSON reply begins with a quote followed by a brace, because the object itself
	    	// arrives as a string. Anything else is read as one name per line, so a\nb gives [a,
	    	// b]. The ArrayList copy makes the result resizable, unlike the fixed-size
	    	// Arrays.asList view.
	    	if(!response.startsWith("\"{")) {
	    		Log.d("MainRest", "--->response is not json");
	    		return new ArrayList<String>(Arrays.asList(response.split("\n")));
	    	}
	    	
			ObjectMapper mapper = new ObjectMapper();
			
			ListRestResponse restResponse;
			try {
				restResponse = mapper.readValue(cleanRestResponse(response), ListRestResponse.class);
	    	} catch (JsonParseException e) {
	    		LogHelper.exception(e);
	    		throw new MainRestServiceException("MainRestService.json.data.error");
	    	} catch (JsonMappingException e) {
	    		LogHelper.exception(e);
	    		throw new MainRestServiceException("MainRestService.json.data.error");
	    	} catch (IOException e) {
	    		LogHelper.exception(e);
	    		throw new MainRestServiceException("MainRestService.json.data.error");
	    	}
			
	        return restResponse.getResultStr();
    	}
    }
    
    /**
     * Turns a JSON object delivered as an escaped string into plain JSON. It unescapes quotes,
     * then backslashes, then replaces slash-backslash with slash, and finally drops the first and
     * last characters. For example, "{\"resultStr\":\"Fini\"}", outer quotes included, becomes
     * {"resultStr":"Fini"}. Non-empty input is assumed to carry both outer quotes.
     */
    private String cleanRestResponse(String response) {
		if(response.isEmpty()) {
			return "";
		}
		String buffer = response.replace("\\\"", "\"").replace("\\\\", "\\").replace("/\\", "/");
		return buffer.substring(1,buffer.length()-1);
    }
}
