/*
 * Resolves string resources through the application context and turns HTTP 401 or 403 statuses
 * into the authentication error text.
 */
package fr.seltenex.vocalphone.helper;

import fr.seltenex.vocalphone.MyApplication;
import fr.seltenex.vocalphone.R;

import java.net.HttpURLConnection;

public final class MessageHelper {

    public static String getString(int resourceId){
        return MyApplication.getAppContext().getString(resourceId);
    }
    
    public static String getString(int resourceId,Object ...params){
        return MyApplication.getAppContext().getString(resourceId, params);
    }
    
    public static String getMsgForHttpStatusCode(Integer httpStatus){
        
        // A null status or any other code returns null, so callers must handle a null message.
        if(httpStatus!=null && (httpStatus==HttpURLConnection.HTTP_UNAUTHORIZED || httpStatus==HttpURLConnection.HTTP_FORBIDDEN)){
            return MyApplication.getAppContext().getString(R.string.authentificationErroMessage);
        }else{
	        return null;
        }
    }
}
