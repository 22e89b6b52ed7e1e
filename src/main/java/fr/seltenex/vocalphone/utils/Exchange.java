/*
 * Keeps one shared connection to an Exchange mailbox over EWS, used to send dictations, fetch each
 * author's configuration and receive job status updates. initInstance builds it on an AsyncTask:
 * the constructor binds three subfolders of Inbox by display name, then opens a streaming
 * subscription on the notifications folder. Every Moved event and every (re)open runs
 * updateAllStatus, which reads that author's status messages, writes each status into the local
 * dictation table and hard-deletes the messages that changed a row. post zips a dictation's files
 * with encryption and files the zip, with the XML as body, in the dictations folder. The single
 * instance lives in a static field that the task replaces and clear() drops.
 */
package fr.seltenex.vocalphone.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import fr.seltenex.vocalphone.DicteeFragment;
import fr.seltenex.vocalphone.MyApplication;
import fr.seltenex.vocalphone.dao.DicteeDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.exceptions.RequestHelperException;
import fr.seltenex.vocalphone.helper.CryptoHelper;
import fr.seltenex.vocalphone.helper.ImportCatalogueHelper;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.JobStates;
import fr.seltenex.vocalphone.models.Site;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.notification.EventType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.ComparisonMode;
import microsoft.exchange.webservices.data.core.enumeration.search.ContainmentMode;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.enumeration.search.SortDirection;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.notification.NotificationEventArgs;
import microsoft.exchange.webservices.data.notification.StreamingSubscription;
import microsoft.exchange.webservices.data.notification.StreamingSubscriptionConnection;
import microsoft.exchange.webservices.data.notification.SubscriptionErrorEventArgs;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public final class Exchange {
    private static final String TAG = "Exchange";

    /**
     * Set only by GetInstanceTask on its background thread and nulled by clear(), so readers may
     * see null until the task has finished.
     */
    private static Exchange instance=null;
    private ExchangeService ESservice=null;
    /**
     * Built from the email address; sendDictation uses its address as both sender and recipient.
     */
    private Mailbox Mb=null;
    /**
     * The three folder handles are bound once in initMailBox and stay as they are for the life of
     * the instance.
     */
    private Folder MobileNotifications=null;
    private Folder MobileConfigs=null;
    private Folder MobileDictations=null;
    /**
     * Null before InitNotifications and after DeInitNotifications; isConnected and openIfNeeded
     * rely on that null to choose between reopening and rebuilding.
     */
    private StreamingSubscriptionConnection Strcon;
    private StreamingSubscription Strsub;
    /**
     * Author login used both in the status subject filter and in the subject of sent dictations;
     * empty until InitNotifications sets it.
     */
    private String UserLogon="";


    /**
     * The event arguments are not read: every notification triggers a full rescan of the
     * notifications folder.
     */
    private StreamingSubscriptionConnection.INotificationEventDelegate Conn_OnNotificationEvent =
            new StreamingSubscriptionConnection.INotificationEventDelegate() {
                public void notificationEventDelegate(Object sender, NotificationEventArgs args) {
                    updateAllStatus();
                }
            };
    /**
     * Reopens the same connection after an error or disconnect; a failed reopen is only printed,
     * leaving the connection closed until openIfNeeded runs.
     */
    private StreamingSubscriptionConnection.ISubscriptionErrorDelegate Strcon_OnDisconnect =
            new StreamingSubscriptionConnection.ISubscriptionErrorDelegate() {
                public void subscriptionErrorDelegate(Object o, SubscriptionErrorEventArgs subscriptionErrorEventArgs) {
                    Log.d(TAG, "--->subscriptionErrorDelegate");
                    try {
                        if (Strcon!=null) Strcon.open();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

    public interface OnInitializedListener {
        void onResult(boolean isInitialized);
    }

    /**
     * The EWS version is fixed and the password is used as given (Crypted is false). Notifications
     * start only after the mailbox is bound, because InitNotifications needs the
     * MobileNotifications folder.
     */
    private Exchange(String EwsUrl, String Domain, String Emailaddress, String Login, String Password, String LoginAuthor) throws Exception {
        if (!initMailBox(ExchangeVersion.Exchange2010_SP1, EwsUrl, Domain, Emailaddress, Login, Password, false) ) {
            throw new FailedToInitMailBoxException();
        }
        InitNotifications(LoginAuthor);
    }

    /**
     * A closed connection is reopened and then rescanned, since the scan reads every matching
     * message still in the folder. With no connection at all, a new subscription is built.
     * Failures are only printed.
     */
    public void openIfNeeded(final String LoginAuthor) {
        if (!isConnected()) {
            try {
                if (Strcon!=null) {
                    Strcon.open();
                    updateAllStatus();
                } else {
                    InitNotifications(LoginAuthor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the shared instance off the main thread and reports the result on the main thread
     * through the listener.
     */
    private static class GetInstanceTask extends AsyncTask<Void, Void, Boolean> {
        final Site site;
        final OnInitializedListener listener;
        GetInstanceTask(Site site, OnInitializedListener listener) {
            this.site=site;
            this.listener=listener;
        }

        @Override
        protected Boolean doInBackground(Void... aVoid) {
            try {
                // With a listener the previous instance is always torn down first; without one,
                // initInstance only starts this task when no instance exists.
                if (listener!=null) {
                    clear();
                }
                // If the constructor throws, instance stays null, because it was either already
                // null or cleared just above.
                instance = new Exchange(
                        site.getAddress(), site.getDomain(),
                        site.getEmail(), site.getLogin(), site.getPassword(),
                        site.getLoginAuthor());
                // Only a listener-driven run fetches and imports the configuration, and it reports
                // true only when the import completes without an exception.
                if (listener!=null) {
                    try {
                        String configxml = instance.getConfig(site.getLoginAuthor(), site.getPassword());
                        Log.i("sites", "--->"+configxml);
                        ImportCatalogueHelper.importCatalogue(configxml);
                        return true;
                    } catch (Exchange.FailedToInitMailBoxException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when construction or the configuration import fails.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (listener!=null) {
                listener.onResult(result);
            }
        }
    }

    /**
     * Does not wait for a pending initialization; returns null before the first task completes or
     * after clear().
     */
    public static Exchange getInstance() throws Exception {
        return instance;
    }

    /**
     * Without a listener an existing connection is reused; with one the connection is always
     * rebuilt and the configuration reimported.
     */
    public static void initInstance(final Site site, OnInitializedListener listener) {
        if (instance==null || listener!=null) {
            new GetInstanceTask(site, listener).execute();
       }
    }
    /**
     * Errors while closing the subscription are printed and the instance is dropped anyway.
     */
    public static void clear() {
        if (instance!=null) {
            try {
                instance.DeInitNotifications();
            } catch (Exception e) {
                e.printStackTrace();
            }
            instance=null;
        }
    }

    /**
     * Looks only at direct children of Inbox whose display name equals folderName exactly, with a
     * view of one result; returns the first match's id or null when none exists.
     */
    private FolderId FindFolder(String folderName) throws Exception {
        FolderView folderView =new FolderView(1);
        folderView.setTraversal(FolderTraversal.Shallow);
        SearchFilter searchFilter = new SearchFilter.IsEqualTo(FolderSchema.DisplayName, folderName);
        FindFoldersResults folders = ESservice.findFolders(WellKnownFolderName.Inbox, searchFilter, folderView);
        if (folders!=null && folders.getTotalCount()>0) {
            return folders.iterator().next().getId();
        }
        return null;
    }

    /**
     * Returns false when decryption fails (Crypted only) or when any folder binding throws; errors
     * from building the URI or the service propagate to the caller instead.
     */
    private boolean initMailBox(ExchangeVersion Version, String EwsUrl, String Domain, String Emailaddress, String Login, String Password, boolean Crypted) throws Exception
    {
        ESservice = new ExchangeService(Version);
        ESservice.setUrl(new URI(EwsUrl));
        if (Crypted)
            try {
                ESservice.setCredentials(new WebCredentials(Login, CryptoHelper.exchangeDecrypt(Password, "TODO"), Domain));
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                return false;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return false;
            } catch (BadPaddingException e) {
                e.printStackTrace();
                return false;
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                return false;
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
                return false;
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
                return false;
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                return false;
            }
        else
            ESservice.setCredentials(new WebCredentials(Login, Password, Domain));
        Mb = new Mailbox(Emailaddress);
        try {
            // Bound in order; the first failure stops here and returns false, leaving the folders
            // already bound in place.
            MobileNotifications = Folder.bind(ESservice, FindFolder("MobileNotifications"));
            MobileConfigs = Folder.bind(ESservice, FindFolder("MobileConfigs"));
            MobileDictations = Folder.bind(ESservice, FindFolder("MobileDictations"));
            Log.i(TAG, "--->init OK");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "--->init NOK " +e.getMessage());
            return false;
        }
    }

    private void InitNotifications(String LoginAuthor) throws Exception {
        // The 30 is the connection lifetime in minutes; when it ends, the disconnect handler
        // reopens it.
        Strcon = new StreamingSubscriptionConnection(ESservice, 30);
        ArrayList<FolderId> listFolder = new ArrayList<FolderId>();
        listFolder.add(MobileNotifications.getId());
        // Only Moved events in the notifications folder are subscribed, so other changes there
        // trigger no rescan.
        Strsub = ESservice.subscribeToStreamingNotifications(listFolder, EventType.Moved);
        Strcon.addSubscription(Strsub);
        Strcon.addOnNotificationEvent(Conn_OnNotificationEvent);
        Strcon.addOnDisconnect(Strcon_OnDisconnect);
        // Set before open and before the first scan, because the scan's subject filter uses it.
        UserLogon = LoginAuthor;
        Strcon.open();
        Log.i(TAG, "--->InitNotifications with " +LoginAuthor);
        updateAllStatus();
    }

    /**
     * Closes before detaching the subscription and handlers. If close throws, the fields keep
     * their values and the exception reaches clear(), which still drops the instance.
     */
    private void DeInitNotifications() throws Exception {
        if (Strcon!=null) {
            Strcon.close();
            Strcon.removeSubscription(Strsub);
            Strcon.removeNotificationEvent(Conn_OnNotificationEvent);
            Strcon.removeDisconnect(Strcon_OnDisconnect);
        }
        Strcon = null;
        Strsub = null;
    }

    /**
     * Scans up to 1000 messages whose subject starts with "KK.VSDN:" plus the author login. Each
     * subject is split on '|': field 1 is the dictation uid and field 4 a JobStates constant name.
     * For example "KK.VSDN:user|123|a|b|S" gives uid "123" and status "S"; valueOf throws unless S
     * is a constant, and that item is then skipped. All failures are printed, never thrown.
     */
    private void updateAllStatus() {
        try {
            ItemView view=new ItemView(1000);
            // Oldest first, so when several messages target one uid the newest status is written
            // last.
            view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);
            SearchFilter search=new SearchFilter.ContainsSubstring(ItemSchema.Subject, "KK.VSDN:" + UserLogon, ContainmentMode.Prefixed, ComparisonMode.Exact);
            FindItemsResults<Item> items=MobileNotifications.findItems(search, view);

            for(Item item:items) {
                // A notification that can't be read is skipped, so the ones after it still apply.
                try {
                    String subject=item.getSubject();
                    Log.d(TAG, "Conn_OnNotificationEvent subject = "+subject);
                    String[] tags=subject.split("\\|");
                    String uid=tags[1];
                    String status=tags[4];
                    Log.d(TAG, "uid=" + uid + " status="+status);

                    MySqliteHelper helper = MySqliteHelper.getInstance();
                    SQLiteDatabase db = helper.getWritableDatabase();
                    DicteeDao dicteeDao=new DicteeDao(db);
                    int nbUpdates = dicteeDao.updateStatus(uid, JobStates.valueOf(status));
                    // The helper is opened and closed for every message.
                    helper.close();
                    Log.d(TAG, "--->nbUpdates=" + nbUpdates);
                    // Messages that changed no row are kept and read again on every later scan.
                    if (nbUpdates>0) {
                        item.delete(DeleteMode.HardDelete);
                    }
                    // The fragment is told after each readable message, even when no row changed.
                    DicteeFragment.onNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Matches the whole subject "KK.VSCFG:" plus the login exactly and returns the body of the
     * first match, or null when none matches. load fetches the body, which findItems does not
     * return.
     */
    String getConfig(String LoginAuthor, String Password) throws Exception{
        ItemView view=new ItemView(1000);
        SearchFilter search=new SearchFilter.ContainsSubstring(ItemSchema.Subject, "KK.VSCFG:" + LoginAuthor, ContainmentMode.FullString, ComparisonMode.Exact);
        FindItemsResults<Item> results=MobileConfigs.findItems(search, view);
        Log.i(TAG, "--->KK.VSCFG:" + LoginAuthor +"=>" +results.getItems().size());
        for(Item item:results) {
            item.load();
            String body= item.getBody().toString();
            // Plain string removals: a wrapper that differs even slightly from these exact tags is
            // left in the returned text.
            body=body.replace("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">","");
            body=body.replace("</head><body>","");
            body=body.replace("</body></html>","");
            return body;
        }
        return null;
    }

    /**
     * The message is saved, not sent, and then moved into the dictations folder. Its subject ends
     * with the current time in whole seconds: getTime() of 5250 ms gives "5".
     */
    private void sendDictation(String Body, String Filename) throws Exception {
        EmailMessage emailMessage = new EmailMessage(ESservice);
        EmailAddress to = new EmailAddress(Mb.getAddress());
        emailMessage.setFrom(to);
        emailMessage.getToRecipients().add(to);
        emailMessage.setSubject("KK.VSDIC:" +  UserLogon + "|" + (new Date().getTime()/1000));
        emailMessage.setBody(new MessageBody(Body));
        AttachmentCollection ac = emailMessage.getAttachments();
        ac.addFileAttachment(Filename);
        emailMessage.save();
        emailMessage.load();
        emailMessage.move(MobileDictations.getId());
    }

    /**
     * Returns "Fini" on success and null on any failure, which is only printed. The zip is written
     * to the app's files directory as the dictation id plus ".zip" and stays there after filing.
     */
    public String post(String RootPath, Dictee dictee, File xmlFile, File voiceFile, File instructionFile, String xmlFileName, String voiceFileName, String instructionFileName, HashMap<String, File> listExtraFiles) {
        try {
            Context ctx = MyApplication.getAppContext();
            String xmlContent=Utils.convertStreamToString(new FileInputStream(xmlFile));
            String zipFileName=dictee.getId() + ".zip";
            File zipFile = new File(ctx.getFilesDir(),zipFileName);
            // An older zip is deleted so the archive is built fresh and not extended with entries
            // from an earlier attempt.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            createZipFile(zipFile, RootPath, xmlFile, voiceFile, instructionFile, xmlFileName, voiceFileName, instructionFileName, listExtraFiles);
            sendDictation(xmlContent, zipFile.getAbsolutePath());
            return "Fini";

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * One ZipParameters object is reused, so every entry gets the same compression and encryption
     * and only the entry name changes. With an external stream source, each entry is named by
     * setFileNameInZip and not by the source file's own name.
     */
    private static void createZipFile(File zipFile, String SavePath, File xml, File voice, File instruction, String xmlFileName, String voiceFileName, String instructionFileName, HashMap<String, File> extraFiles)
            throws RequestHelperException {
        try {
            ZipFile zip = new ZipFile(zipFile);
            ZipParameters parameters = new ZipParameters();
            parameters.setIncludeRootFolder(false);
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setPassword("ZIP_PASSWORD_PLACEHOLDER");
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setSourceExternalStream(true);

            parameters.setFileNameInZip(xmlFileName);
            zip.addFile(xml, parameters);
            parameters.setFileNameInZip(voiceFileName);
            zip.addFile(voice, parameters);
            // The instruction file is optional, unlike xml and voice; extraFiles must be non-null,
            // and each map key becomes that file's entry name.
            if (instruction!=null) {
                parameters.setFileNameInZip(instructionFileName);
                zip.addFile(instruction, parameters);
            }
            for(Map.Entry<String, File> item: extraFiles.entrySet()) {
                parameters.setFileNameInZip(item.getKey());
                zip.addFile(item.getValue(), parameters);
            }
        } catch (ZipException e) {
            e.printStackTrace();
            zipFile.delete();
            throw new RequestHelperException("exchange.zip.error");
        }
    }

    /**
     * An inner class, so each instance belongs to an Exchange object; the constructor throws it
     * when initMailBox returns false.
     */
    public class FailedToInitMailBoxException extends Exception {

        @Override
        public String getMessage() {
            return "A problem occurred while mail box initialization";
        }
    }

    /**
     * False when no connection exists, when it is closed, or when reading its state throws.
     */
    private boolean isConnected() {
        try {
            return (Strcon!=null && Strcon.getIsOpen());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
