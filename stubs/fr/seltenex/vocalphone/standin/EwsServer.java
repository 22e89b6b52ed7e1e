/*
 * Stand-in for a Microsoft Exchange server's EWS endpoint (Exchange Web Services: SOAP over HTTP),
 * as utils/Exchange reaches it through ews-java-api 2.0. It answers only the operations that the
 * app's calls send: FindFolder, GetFolder, Subscribe, GetStreamingEvents, FindItem, GetItem,
 * DeleteItem, CreateItem, CreateAttachment and MoveItem, on a mailbox held in memory whose Inbox
 * holds the folders MobileNotifications, MobileConfigs and MobileDictations. It asks for HTTP Basic
 * authentication (ews-java-api sends its WebCredentials as "DOMAIN\login" with the password) and
 * accepts only the login and password it was started with.
 *
 * Seed folder: one sub-folder per mailbox folder (e.g. MobileConfigs/), one file per mail, whose
 * first line is the subject and the rest the body.
 * Start: java fr.seltenex.vocalphone.standin.EwsServer <port> <seed folder> <login> <password>
 * (port 0 picks a free one); the EWS url is then http://127.0.0.1:<port>/EWS/Exchange.asmx
 */
package fr.seltenex.vocalphone.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps folders, mails and streaming subscriptions in maps shared by every request thread. handle
 * checks the Basic credentials and parses the SOAP body. It then passes the operation to answer
 * while holding the server's lock, or for GetStreamingEvents to stream, which waits on that same
 * lock. MoveItem is the only operation that queues events and calls notifyAll, which wakes open
 * streams so they flush them. stop sets stopped and wakes the streams so they can end.
 */
public final class EwsServer {
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
    static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";
    static final String[] FOLDERS = {"MobileNotifications", "MobileConfigs", "MobileDictations"};
    /** Milliseconds a streaming connection stays open at most. */
    static final long LIFETIME = 2000;

    static final class Folder {
        final String id, name, parentId;
        Folder(String id, String name, String parentId) { this.id = id; this.name = name; this.parentId = parentId; }
    }

    public static final class Attachment {
        public final String id, name, contentType;
        public final byte[] content;
        Attachment(String name, String contentType, byte[] content) {
            this.id = UUID.randomUUID().toString(); this.name = name; this.contentType = contentType; this.content = content;
        }
    }

    public static final class Mail {
        public final String id = UUID.randomUUID().toString();
        public String folderId, subject = "", body = "", bodyType = "Text", from, to;
        public final Date received = new Date();
        public final List<Attachment> attachments = new ArrayList<>();
        int changes;
        String changeKey() { return "CK" + changes; }
    }

    static final class Subscription {
        final String id = UUID.randomUUID().toString();
        final List<String> folderIds = new ArrayList<>(), eventTypes = new ArrayList<>();
        final List<String> events = new ArrayList<>();
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String login, password;
    private final Map<String, Folder> folders = new LinkedHashMap<>();
    private final Map<String, Mail> mails = new LinkedHashMap<>();
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    private final String inbox, drafts;
    private volatile boolean stopped;

    public EwsServer(int port, File seed, String login, String password) throws IOException {
        this.login = login;
        this.password = password;
        inbox = addFolder("Inbox", null).id;
        drafts = addFolder("Drafts", null).id;
        for (String name : FOLDERS) {
            Folder folder = addFolder(name, inbox);
            File[] files = new File(seed, name).listFiles();
            if (files == null) continue;
            Arrays.sort(files);
            for (File file : files) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                int eol = text.indexOf('\n');
                Mail mail = new Mail();
                mail.folderId = folder.id;
                mail.subject = (eol < 0 ? text : text.substring(0, eol)).trim();
                mail.body = eol < 0 ? "" : text.substring(eol + 1);
                mails.put(mail.id, mail);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/EWS/Exchange.asmx", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        EwsServer server = new EwsServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("EWS stand-in on http://127.0.0.1:" + server.getPort() + "/EWS/Exchange.asmx");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        stopped = true;
        synchronized (this) { notifyAll(); }
        server.stop(0);
        executor.shutdown();
    }

    /** The mails a folder of the Inbox holds now, oldest first. */
    public synchronized List<Mail> mails(String folderName) {
        List<Mail> list = new ArrayList<>();
        for (Mail mail : mails.values())
            if (folders.get(mail.folderId).name.equals(folderName)) list.add(mail);
        return list;
    }

    private Folder addFolder(String name, String parentId) {
        Folder folder = new Folder(UUID.randomUUID().toString(), name, parentId);
        folders.put(folder.id, folder);
        return folder;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!authorized(auth)) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"EWS\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            byte[] request = ex.getRequestBody().readAllBytes();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
            Element op = first(child(envelope, "Body"));
            ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            if (op.getLocalName().equals("GetStreamingEvents")) {
                stream(ex, op);
                return;
            }
            String body;
            synchronized (this) {
                body = answer(op);
            }
            byte[] out = envelope(body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            byte[] out = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(String.valueOf(e))
                    + "</faultstring></s:Fault>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private boolean authorized(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) return false;
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0) return false;
        String user = pair.substring(0, colon);
        user = user.substring(user.lastIndexOf('\\') + 1);
        return user.equals(login) && pair.substring(colon + 1).equals(password);
    }

    private String answer(Element op) throws Exception {
        String name = op.getLocalName();
        StringBuilder sb = new StringBuilder();
        switch (name) {
            case "FindFolder": {
                Element view = child(op, "IndexedPageFolderView");
                for (Element parent : children(child(op, "ParentFolderIds"))) {
                    String parentId = folderId(parent);
                    List<Folder> found = new ArrayList<>();
                    // Only direct children of each parent are matched and the Traversal attribute
                    // is not read, whereas Exchange with Traversal Deep also returns folders
                    // further down.
                    for (Folder f : folders.values())
                        if (parentId != null && parentId.equals(f.parentId) && matches(child(op, "Restriction"), f.name, null))
                            found.add(f);
                    StringBuilder items = new StringBuilder();
                    int shown = page(view, found.size());
                    for (int i = offset(view); i < shown; i++) items.append(folder(found.get(i)));
                    sb.append(message(name, parentId == null ? "ErrorFolderNotFound" : null,
                            rootFolder(view, found.size(), shown) + "<t:Folders>" + items + "</t:Folders></m:RootFolder>"));
                }
                break;
            }
            case "GetFolder":
                for (Element id : children(child(op, "FolderIds"))) {
                    Folder f = folders.get(folderId(id));
                    sb.append(message(name, f == null ? "ErrorFolderNotFound" : null, f == null ? "" : "<m:Folders>" + folder(f) + "</m:Folders>"));
                }
                break;
            case "Subscribe": {
                Element request = child(op, "StreamingSubscriptionRequest");
                Subscription sub = new Subscription();
                for (Element id : children(child(request, "FolderIds"))) sub.folderIds.add(folderId(id));
                for (Element type : children(child(request, "EventTypes"))) sub.eventTypes.add(type.getTextContent().trim());
                subscriptions.put(sub.id, sub);
                sb.append(message(name, null, "<m:SubscriptionId>" + sub.id + "</m:SubscriptionId>"));
                break;
            }
            case "FindItem": {
                Element view = child(op, "IndexedPageItemView");
                for (Element parent : children(child(op, "ParentFolderIds"))) {
                    String parentId = folderId(parent);
                    List<Mail> found = new ArrayList<>();
                    for (Mail mail : mails.values())
                        if (mail.folderId.equals(parentId) && matches(child(op, "Restriction"), null, mail)) found.add(mail);
                    Element order = child(op, "SortOrder");
                    if (order != null && first(order) != null) {
                        Element field = first(order);
                        // Only DateTimeReceived sorts; any other field leaves mails in insertion
                        // order, where Exchange would sort on that field.
                        if ("item:DateTimeReceived".equals(first(field).getAttribute("FieldURI"))) {
                            found.sort(Comparator.comparing((Mail mail) -> mail.received));
                            if ("Descending".equals(field.getAttribute("Order"))) java.util.Collections.reverse(found);
                        }
                    }
                    StringBuilder items = new StringBuilder();
                    int shown = page(view, found.size());
                    for (int i = offset(view); i < shown; i++) items.append(item(found.get(i), false));
                    sb.append(message(name, folders.containsKey(parentId) ? null : "ErrorFolderNotFound",
                            rootFolder(view, found.size(), shown) + "<t:Items>" + items + "</t:Items></m:RootFolder>"));
                }
                break;
            }
            case "GetItem":
                for (Element id : children(child(op, "ItemIds"))) {
                    // ItemShape is not read, so every found mail comes back with its body and
                    // attachment list, whereas Exchange returns only the properties the shape asks
                    // for.
                    Mail mail = mails.get(id.getAttribute("Id"));
                    sb.append(message(name, mail == null ? "ErrorItemNotFound" : null, mail == null ? "" : "<m:Items>" + item(mail, true) + "</m:Items>"));
                }
                break;
            case "DeleteItem":
                for (Element id : children(child(op, "ItemIds"))) {
                    // DeleteType is not read and the mail is dropped at once; Exchange with
                    // MoveToDeletedItems moves it to Deleted Items instead.
                    Mail mail = mails.remove(id.getAttribute("Id"));
                    sb.append(message(name, mail == null ? "ErrorItemNotFound" : null, ""));
                }
                break;
            case "CreateItem": {
                Element saved = child(op, "SavedItemFolderId");
                // MessageDisposition is not read, so each created message is only stored, in the
                // named folder or else Drafts; Exchange sends it when SendOnly or SendAndSaveCopy
                // is asked.
                String folderId = saved == null ? drafts : folderId(first(saved));
                for (Element message : children(child(op, "Items"))) {
                    Mail mail = new Mail();
                    mail.folderId = folderId;
                    Element e;
                    if ((e = child(message, "Subject")) != null) mail.subject = e.getTextContent();
                    if ((e = child(message, "Body")) != null) {
                        mail.body = e.getTextContent();
                        mail.bodyType = e.getAttribute("BodyType");
                    }
                    if ((e = child(message, "From")) != null) mail.from = e.getTextContent().trim();
                    if ((e = child(message, "ToRecipients")) != null) mail.to = e.getTextContent().trim();
                    mails.put(mail.id, mail);
                    sb.append(message(name, null, "<m:Items><t:Message>" + itemId(mail) + "</t:Message></m:Items>"));
                }
                break;
            }
            case "CreateAttachment": {
                Mail mail = mails.get(child(op, "ParentItemId").getAttribute("Id"));
                for (Element a : children(child(op, "Attachments"))) {
                    if (mail == null) {
                        sb.append(message(name, "ErrorItemNotFound", ""));
                        continue;
                    }
                    Attachment attachment = attachment(a);
                    mail.attachments.add(attachment);
                    mail.changes++;
                    sb.append(message(name, null, "<m:Attachments><t:" + a.getLocalName() + "><t:AttachmentId Id=\"" + attachment.id
                            + "\" RootItemId=\"" + mail.id + "\" RootItemChangeKey=\"" + mail.changeKey() + "\"/></t:"
                            + a.getLocalName() + "></m:Attachments>"));
                }
                break;
            }
            case "MoveItem": {
                String to = folderId(first(child(op, "ToFolderId")));
                for (Element id : children(child(op, "ItemIds"))) {
                    Mail mail = mails.get(id.getAttribute("Id"));
                    if (mail == null || !folders.containsKey(to)) {
                        sb.append(message(name, mail == null ? "ErrorItemNotFound" : "ErrorFolderNotFound", ""));
                        continue;
                    }
                    String from = mail.folderId;
                    mail.folderId = to;
                    mail.changes++;
                    // Only moves queue events here; Exchange also reports created, deleted and
                    // modified items to subscribers of those event types, which CreateItem,
                    // DeleteItem and CreateAttachment never queue.
                    for (Subscription sub : subscriptions.values())
                        if (sub.eventTypes.contains("MovedEvent") && (sub.folderIds.contains(to) || sub.folderIds.contains(from)))
                            sub.events.add("<t:MovedEvent><t:TimeStamp>" + date(new Date()) + "</t:TimeStamp>" + itemId(mail)
                                    + "<t:ParentFolderId Id=\"" + to + "\"/><t:OldItemId Id=\"" + mail.id + "\"/><t:OldParentFolderId Id=\""
                                    + from + "\"/></t:MovedEvent>");
                    notifyAll();
                    sb.append(message(name, null, "<m:Items><t:Message>" + itemId(mail) + "</t:Message></m:Items>"));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("operation not served: " + name);
        }
        return "<m:" + name + "Response><m:ResponseMessages>" + sb + "</m:ResponseMessages></m:" + name + "Response>";
    }

    /**
     * Keeps the request open and sends the subscriptions' events as they come, then ConnectionStatus
     * Closed. Exchange keeps it open for the ConnectionTimeout asked; this stand-in ends it after
     * LIFETIME at most, as ews-java-api's StreamingSubscriptionConnection.close() reads the response
     * to its end (the client opens a new one when it is disconnected).
     */
    private void stream(HttpExchange ex, Element op) throws IOException, InterruptedException {
        List<Subscription> subs = new ArrayList<>();
        synchronized (this) {
            for (Element id : children(child(op, "SubscriptionIds"))) {
                Subscription sub = subscriptions.get(id.getTextContent().trim());
                if (sub != null) subs.add(sub);
            }
        }
        // Ended by closing the connection, which a reader of the stream sees however far it has read.
        ex.getResponseHeaders().add("Connection", "close");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        if (subs.isEmpty()) {
            write(out, message("GetStreamingEvents", "ErrorInvalidSubscription", ""));
            return;
        }
        long minutes = Long.parseLong(child(op, "ConnectionTimeout").getTextContent().trim());
        long end = System.currentTimeMillis() + Math.min(minutes * 60000, LIFETIME);
        while (true) {
            StringBuilder notifications = new StringBuilder();
            boolean closing;
            synchronized (this) {
                for (Subscription sub : subs) {
                    if (sub.events.isEmpty()) continue;
                    notifications.append("<m:Notification><t:SubscriptionId>").append(sub.id).append("</t:SubscriptionId>");
                    for (String event : sub.events) notifications.append(event);
                    notifications.append("</m:Notification>");
                    sub.events.clear();
                }
                closing = stopped || System.currentTimeMillis() >= end;
                if (notifications.length() == 0 && !closing) {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                    continue;
                }
            }
            if (notifications.length() > 0)
                write(out, message("GetStreamingEvents", null, "<m:Notifications>" + notifications + "</m:Notifications>"));
            if (closing) {
                write(out, message("GetStreamingEvents", null, "<m:ConnectionStatus>Closed</m:ConnectionStatus>"));
                return;
            }
        }
    }

    private static void write(OutputStream out, String message) throws IOException {
        out.write(envelope("<m:GetStreamingEventsResponse><m:ResponseMessages>" + message
                + "</m:ResponseMessages></m:GetStreamingEventsResponse>").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String envelope(String body) {
        // The version header is fixed to Exchange2010_SP1 whatever RequestServerVersion the client
        // sent, where Exchange answers with its own build.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Header>"
                + "<h:ServerVersionInfo xmlns:h=\"" + T + "\" MajorVersion=\"14\" MinorVersion=\"1\" MajorBuildNumber=\"0\""
                + " MinorBuildNumber=\"0\" Version=\"Exchange2010_SP1\"/></s:Header><s:Body xmlns:m=\"" + M + "\" xmlns:t=\"" + T
                + "\">" + body + "</s:Body></s:Envelope>";
    }

    private static String message(String op, String error, String content) {
        return "<m:" + op + "ResponseMessage ResponseClass=\"" + (error == null ? "Success" : "Error") + "\">"
                + (error == null ? "" : "<m:MessageText>" + error + "</m:MessageText>")
                + "<m:ResponseCode>" + (error == null ? "NoError" : error) + "</m:ResponseCode>"
                + (error == null ? content : "") + "</m:" + op + "ResponseMessage>";
    }

    private static int offset(Element view) {
        return view == null || view.getAttribute("Offset").isEmpty() ? 0 : Integer.parseInt(view.getAttribute("Offset"));
    }

    private static int page(Element view, int total) {
        String max = view == null ? "" : view.getAttribute("MaxEntriesReturned");
        return max.isEmpty() ? total : Math.min(total, offset(view) + Integer.parseInt(max));
    }

    private static String rootFolder(Element view, int total, int shown) {
        return "<m:RootFolder IndexedPagingOffset=\"" + shown + "\" TotalItemsInView=\"" + total
                + "\" IncludesLastItemInRange=\"" + (shown >= total) + "\">";
    }

    private String folder(Folder f) {
        int count = 0;
        for (Mail mail : mails.values()) if (mail.folderId.equals(f.id)) count++;
        int childCount = 0;
        for (Folder c : folders.values()) if (f.id.equals(c.parentId)) childCount++;
        // Folder change keys are the fixed CK and UnreadCount is always 0, whereas Exchange's
        // change keys change with each edit and its unread counts follow the mails' read state.
        return "<t:Folder><t:FolderId Id=\"" + f.id + "\" ChangeKey=\"CK\"/>"
                + (f.parentId == null ? "" : "<t:ParentFolderId Id=\"" + f.parentId + "\" ChangeKey=\"CK\"/>")
                + "<t:FolderClass>IPF.Note</t:FolderClass><t:DisplayName>" + esc(f.name) + "</t:DisplayName><t:TotalCount>"
                + count + "</t:TotalCount><t:ChildFolderCount>" + childCount + "</t:ChildFolderCount><t:UnreadCount>0</t:UnreadCount></t:Folder>";
    }

    private static String itemId(Mail mail) {
        return "<t:ItemId Id=\"" + mail.id + "\" ChangeKey=\"" + mail.changeKey() + "\"/>";
    }

    private static String item(Mail mail, boolean full) {
        StringBuilder sb = new StringBuilder("<t:Message>").append(itemId(mail))
                .append("<t:ParentFolderId Id=\"").append(mail.folderId).append("\" ChangeKey=\"CK\"/><t:ItemClass>IPM.Note</t:ItemClass>")
                .append("<t:Subject>").append(esc(mail.subject)).append("</t:Subject>");
        if (full) {
            sb.append("<t:Body BodyType=\"").append(mail.bodyType).append("\">").append(esc(mail.body)).append("</t:Body>");
            if (!mail.attachments.isEmpty()) {
                sb.append("<t:Attachments>");
                for (Attachment a : mail.attachments)
                    sb.append("<t:FileAttachment><t:AttachmentId Id=\"").append(a.id).append("\"/><t:Name>").append(esc(a.name))
                            .append("</t:Name><t:ContentType>").append(esc(a.contentType)).append("</t:ContentType><t:Size>")
                            .append(a.content.length).append("</t:Size></t:FileAttachment>");
                sb.append("</t:Attachments>");
            }
        }
        sb.append("<t:DateTimeReceived>").append(date(mail.received)).append("</t:DateTimeReceived>")
                .append("<t:HasAttachments>").append(!mail.attachments.isEmpty()).append("</t:HasAttachments>");
        if (mail.from != null) sb.append("<t:From><t:Mailbox><t:EmailAddress>").append(esc(mail.from)).append("</t:EmailAddress></t:Mailbox></t:From>");
        if (mail.to != null) sb.append("<t:ToRecipients><t:Mailbox><t:EmailAddress>").append(esc(mail.to)).append("</t:EmailAddress></t:Mailbox></t:ToRecipients>");
        // IsRead is always false, where Exchange reports each mail's own read state.
        return sb.append("<t:IsRead>false</t:IsRead></t:Message>").toString();
    }

    private static Attachment attachment(Element a) {
        Element type = child(a, "ContentType"), content = child(a, "Content");
        return new Attachment(child(a, "Name").getTextContent(), type == null ? "application/octet-stream" : type.getTextContent(),
                content == null ? new byte[0] : Base64.getMimeDecoder().decode(content.getTextContent()));
    }

    /** A FolderId's Id, or the folder a DistinguishedFolderId names (inbox or drafts). */
    private String folderId(Element e) {
        if (e.getLocalName().equals("FolderId")) return e.getAttribute("Id");
        String id = e.getAttribute("Id");
        return id.equals("inbox") ? inbox : id.equals("drafts") ? drafts : null;
    }

    /** Evaluates a Restriction (IsEqualTo, Contains, And, Or, Not) on a folder's name or a mail's subject. */
    private static boolean matches(Element restriction, String folderName, Mail mail) {
        if (restriction == null) return true;
        return test(first(restriction), folderName, mail);
    }

    private static boolean test(Element e, String folderName, Mail mail) {
        switch (e.getLocalName()) {
            case "And": for (Element c : children(e)) if (!test(c, folderName, mail)) return false; return true;
            case "Or": for (Element c : children(e)) if (test(c, folderName, mail)) return true; return false;
            case "Not": return !test(first(e), folderName, mail);
            default:
        }
        String field = child(e, "FieldURI").getAttribute("FieldURI");
        String value = field.equals("folder:DisplayName") ? folderName : field.equals("item:Subject") && mail != null ? mail.subject : null;
        if (value == null) return false;
        if (e.getLocalName().equals("IsEqualTo"))
            return value.equals(child(child(e, "FieldURIOrConstant"), "Constant").getAttribute("Value"));
        if (!e.getLocalName().equals("Contains"))
            throw new IllegalArgumentException("restriction not served: " + e.getLocalName());
        String constant = child(e, "Constant").getAttribute("Value");
        if (!"Exact".equals(e.getAttribute("ContainmentComparison"))) {
            value = value.toLowerCase();
            constant = constant.toLowerCase();
        }
        switch (e.getAttribute("ContainmentMode")) {
            case "FullString": return value.equals(constant);
            case "Prefixed": return value.startsWith(constant);
            default: return value.contains(constant);
        }
    }

    private static Element child(Element parent, String localName) {
        for (Element e : children(parent)) if (e.getLocalName().equals(localName)) return e;
        return null;
    }

    private static Element first(Element parent) {
        List<Element> list = children(parent);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        if (parent == null) return list;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) list.add((Element) n);
        return list;
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
