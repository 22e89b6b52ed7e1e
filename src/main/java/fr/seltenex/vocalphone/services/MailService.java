/*
 * Sends a dictation by email through the device's mail apps. emettreDictee first picks the
 * recipient: the secretary if one is set, otherwise the author. It then serialises an XML
 * description of the dictation into a private file named after the dictation id. The main
 * recording, that XML file and, when present, the instructions recording go onto an
 * ACTION_SEND_MULTIPLE intent, which is then started. A "Batch" dictation type selects
 * XmlEmailRecoVocale and any other type XmlEmailNumerique. Failures while opening, writing or
 * closing the XML file are logged and rethrown as application exceptions.
 */
package fr.seltenex.vocalphone.services;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import fr.seltenex.vocalphone.MyApplication;
import fr.seltenex.vocalphone.R;
import fr.seltenex.vocalphone.RecordActivity;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.UserDao;
import fr.seltenex.vocalphone.exceptions.MailServiceException;
import fr.seltenex.vocalphone.exceptions.MainRestServiceException;
import fr.seltenex.vocalphone.exceptions.VocalPhoneException;
import fr.seltenex.vocalphone.helper.LogHelper;
import fr.seltenex.vocalphone.helper.MessageHelper;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.models.User;
import fr.seltenex.vocalphone.services.entity.XmlEmailNumerique;
import fr.seltenex.vocalphone.services.entity.XmlEmailRecoVocale;
import fr.seltenex.vocalphone.services.entity.XmlToSend;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@SuppressWarnings("unused")
public class MailService {

	
	public void emettreDictee(Dictee dictee, Site site, User user) throws VocalPhoneException {
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// The message/rfc822 type limits the chooser to apps that handle email.
		emailIntent.setType("message/rfc822");
		
		// Stays empty when neither a secretary id nor an author id is set, so the intent then
		// carries an empty recipient.
		String mail = "";
		MySqliteHelper mysqlDbHelper = MySqliteHelper.getInstance();
		SQLiteDatabase db = mysqlDbHelper.getWritableDatabase();
		UserDao userDao = new UserDao(db);
		
		// The secretary wins only when both its name and id are set. E.g. a secretary name with a
		// null idSecretaire falls through to the author's address.
		if(dictee.getSecretaire() != null && dictee.getIdSecretaire() != null) {
			User userMail = userDao.findById(dictee.getIdSecretaire());
			mail = userMail.getEmail();
		}
		else if(dictee.getIdUser() != null){
			User userMail = userDao.findById(dictee.getIdUser());
			mail = userMail.getEmail();
		}
		
		mysqlDbHelper.close();
		
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, MessageHelper.getString(R.string.objectMailDictation));
		emailIntent.putExtra(Intent.EXTRA_TEXT, MessageHelper.getString(R.string.body_email));
	
		// The wav names written into the XML are those of the attached files, named after the
		// dictation id.
		String wavPrincipal = RecordActivity.getStreamFile(dictee.getId().toString()).getName();
		// The instructions recording uses the dictation id with a "-i" suffix, e.g. dictation 12
		// gives the stream file for "12-i".
		String wavInstructions = RecordActivity.getStreamFile(dictee.getId().toString() + "-i").getName();
		
		XmlToSend xmlSend = null;
		
		// RecoVocale
		if(dictee.getTypeDictee().equalsIgnoreCase("Batch")) {
			xmlSend = new XmlEmailRecoVocale(dictee, user, wavPrincipal, wavInstructions);
		}
		// VocalPhone
		else {
			xmlSend = new XmlEmailNumerique(dictee, user, wavPrincipal, wavInstructions);
		}
		
		FileOutputStream fos;
		try {
			// Writes "<id>.xml" in the app's private files directory. MODE_PRIVATE replaces any
			// earlier file of that name.
			fos = MyApplication.getAppContext().openFileOutput(dictee.getId().toString() + ".xml", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			LogHelper.exception(e);
			throw new MainRestServiceException("MainRestService.xml.data.error");
		}
		Serializer serializer = new Persister();
		
		try {
			serializer.write(xmlSend, fos);
		} catch (Exception e) {
			LogHelper.exception(e);
			// The stream is closed before throwing so the file handle is released. A close failure
			// is only logged, so the write error is what the caller sees.
			try {
				fos.close();
			} catch (IOException e1) {
				LogHelper.exception(e1);
			}
			throw new MailServiceException("MailService.xml.data.error");
		}
		
		try {
			fos.close();
		} catch (IOException e1) {
			LogHelper.exception(e1);
			throw new MainRestServiceException("MainRestService.xml.data.error");
		}
		
		ArrayList<Uri> streams = new ArrayList<Uri>();
		// Attachment order is main recording, then XML, then the optional instructions.
		// getFileStreamPath resolves the same file that openFileOutput wrote.
		streams.add(Uri.fromFile(
					RecordActivity.getStreamFile(dictee.getId().toString())));
		streams.add(Uri.fromFile(
				MyApplication.getAppContext()
				.getFileStreamPath(dictee.getId().toString() + ".xml")));
		
		// Instructions recording is attached only when it exists
		File file = RecordActivity.getStreamFile(dictee.getId().toString() 
				+ "-i");
		// Attached only when the path exists and is a regular file, so a dictation without
		// instructions sends two files.
		if(file.exists() && file.isFile()) {
			streams.add(Uri.fromFile(file));
		}
		
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
		// Needed because the activity is started from the application context, not from an
		// Activity.
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MyApplication.getAppContext().startActivity(emailIntent);
	}
}
