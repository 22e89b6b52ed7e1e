package fr.seltenex.vocalphone.helper;

import fr.seltenex.vocalphone.exceptions.RequestHelperException;

import java.io.File;
import java.util.HashMap;

/**
 * permet de reconduire la methode qui convient
 * 
 */
public final class RequestHelper{
	/**
	 * Va appeler la methode get de FtpHelper ou de HttpHelper
	 * @param urlString
	 * @param user
	 * @param password
	 * @return
	 * @throws RequestHelperException 
	 */
	public static String get(String urlString, String user, String password) throws RequestHelperException{
		// Only a lowercase "ftp" scheme goes to FtpHelper. Everything else, including "FTP" and
		// URLs with no scheme, goes to HttpHelper.
		String protocol=getProtocol(urlString);
		if(protocol.equals("ftp")){
			return FtpHelper.get(urlString, user, password);
		}else{
			return HttpHelper.get(urlString, user, password);
		}
	}
        
        public static String getProtocol(String urlString){
            int index = urlString.indexOf("://");
            String protocole="https";
            if (index!=-1 && index<=5) protocole = urlString.substring(0, index);
            return protocole;
        }
	/**
	 * Va appeler la methode post de FtpHelper ou de HttpHelper
	 * @param url
	 * @param fileToUpload
	 * @param user
	 * @param password
	 * @param annexe1
	 * @param annexe2
	 * @param filenameInput
	 * @param filenameAnnexe1
	 * @param filenameAnnexe2
	 * @param additionnalFilesParams
	 * @return
	 * @throws RequestHelperException 
	 */
	public static String post(String url, File fileToUpload, String user, String password,File annexe1,File annexe2,String filenameInput,String filenameAnnexe1,String filenameAnnexe2,HashMap<String, File> additionnalFilesParams) throws RequestHelperException{
		// Uses the same routing rule as get.
		String protocole=getProtocol(url);
		if(protocole.equals("ftp")){
			return FtpHelper.post(url, fileToUpload, user, password,annexe1,annexe2,filenameInput,filenameAnnexe1,filenameAnnexe2, additionnalFilesParams);
		}else{
			return HttpHelper.post(url, fileToUpload, user, password,annexe1,annexe2,filenameInput,filenameAnnexe1,filenameAnnexe2, additionnalFilesParams);
		}
	}
}
