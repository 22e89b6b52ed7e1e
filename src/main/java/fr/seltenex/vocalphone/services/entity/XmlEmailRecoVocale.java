/*
 * Builds an ExportJobType XML record for sending a voice-recognition dictation by email, with
 * every serialized field filled in by the constructor from a Dictee, a User and two file names.
 * The constructor reads all worktypes from the local SQLite database through WorktypeDao and
 * closes the helper, then looks for the one whose name matches the dictation's worktype and copies
 * that worktype's tracage value into Tracking. The remaining values come from the user, the
 * dictation, resource strings chosen by dictation type, UTC timestamps and a random job id. The
 * record carries one more element than the digital email record, DocumentFileName, which is always
 * written empty. Simple XML uses the field annotations for element names, and the accessors let a
 * caller change values before serialization.
 */
package fr.seltenex.vocalphone.services.entity;

import android.database.sqlite.SQLiteDatabase;

import fr.seltenex.vocalphone.R;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.WorktypeDao;
import fr.seltenex.vocalphone.helper.MessageHelper;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.User;
import fr.seltenex.vocalphone.models.Worktype;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Classe representant le XML pour les dictees vocales en mode email
 *
 */
@Root(name = "ExportJobType")
public class XmlEmailRecoVocale extends XmlToSend {

    @Element(name = "Author", required = true)
    private String Author;
    /**
     * Holds the tracage value of the matching stored worktype, not its name. It stays null when no
     * stored worktype matches.
     */
    @Element(name = "Tracking", required = true)
    private String Tracking;
    @Element(name = "JobId", required = true)
    private String JobId;
    @Element(name = "JobState", required = true)
    private String JobState;
    @Element(name = "TypistShortName", required = true)
    private String TypistShortName;
    @Element(name = "OwnerName", required = true)
    private String OwnerName;
    /**
     * Set together with RecognitionType, and to the same web-service string, when the dictation
     * type is recognized.
     */
    @Element(name = "RecognitionState", required = true)
    private String RecognitionState;
    @Element(name = "TpsystemIdGuid", required = true)
    private String TpsystemIdGuid;
    @Element(name = "IdentNumber", required = true)
    private String IdentNumber;
    @Element(name = "DueDateToComplete", required = true)
    private String DueDateToComplete;
    @Element(name = "DictCreationTime", required = true)
    private String DictCreationTime;
    @Element(name = "CreationTime", required = true)
    private String CreationTime;
    @Element(name = "CreatedBy", required = true)
    private String CreatedBy;
    @Element(name = "ContextLongName", required = true)
    private String ContextLongName;
    @Element(name = "DictateFileName", required = true)
    private String DictateFileName;
    /**
     * Declared not required, and filled only when the instruction duration is positive, so
     * otherwise it stays null.
     */
    @Element(name = "InstructionFileName", required = false)
    private String InstructionFileName;
    /**
     * Declared required, and the constructor always sets it to the empty string, so the element
     * has a value even though no document name is supplied.
     */
    @Element(name = "DocumentFileName", required = true)
    private String DocumentFileName;
    @Element(name = "RecognitionType", required = true)
    private String RecognitionType;
    @Element(name = "DictLengthInSec", required = true)
    private Integer DictLengthInSec;
    /**
     * Always a number after construction, since a null instruction duration is turned into 0.
     */
    @Element(name = "InstrLengthInSec", required = true)
    private Integer InstrLengthInSec;
    @Element(name = "ExtIdentifier1", required = true)
    private String ExtIdentifier1;
    @Element(name = "ExtIdentifier2", required = true)
    private String ExtIdentifier2;
    @Element(name = "Comment", required = true)
    private String Comment;
    @Element(name = "WorkTypeShortName", required = true)
    private String WorkTypeShortName;
    @Element(name = "AuthorShortName", required = true)
    private String AuthorShortName;
    @Element(name = "InputChannel", required = true)
    private String InputChannel;

    public String getAuthor() {
        return Author;
    }

    public void setAuthor(String author) {
        Author = author;
    }

    public String getTracking() {
        return Tracking;
    }

    public void setTracking(String tracking) {
        Tracking = tracking;
    }

    public String getJobId() {
        return JobId;
    }

    public void setJobId(String jobId) {
        JobId = jobId;
    }

    public String getJobState() {
        return JobState;
    }

    public void setJobState(String jobState) {
        JobState = jobState;
    }

    public String getTypistShortName() {
        return TypistShortName;
    }

    public void setTypistShortName(String typistShortName) {
        TypistShortName = typistShortName;
    }

    public String getOwnerName() {
        return OwnerName;
    }

    public void setOwnerName(String ownerName) {
        OwnerName = ownerName;
    }

    public String getRecognitionState() {
        return RecognitionState;
    }

    public void setRecognitionState(String recognitionState) {
        RecognitionState = recognitionState;
    }

    public String getTpsystemIdGuid() {
        return TpsystemIdGuid;
    }

    public void setTpsystemIdGuid(String tpsystemIdGuid) {
        TpsystemIdGuid = tpsystemIdGuid;
    }

    public String getIdentNumber() {
        return IdentNumber;
    }

    public void setIdentNumber(String identNumber) {
        IdentNumber = identNumber;
    }

    public String getDueDateToComplete() {
        return DueDateToComplete;
    }

    public void setDueDateToComplete(String dueDateToComplete) {
        DueDateToComplete = dueDateToComplete;
    }

    public String getDictCreationTime() {
        return DictCreationTime;
    }

    public void setDictCreationTime(String dictCreationTime) {
        DictCreationTime = dictCreationTime;
    }

    public String getCreationTime() {
        return CreationTime;
    }

    public void setCreationTime(String creationTime) {
        CreationTime = creationTime;
    }

    public String getCreatedBy() {
        return CreatedBy;
    }

    public void setCreatedBy(String createdBy) {
        CreatedBy = createdBy;
    }

    public String getContextLongName() {
        return ContextLongName;
    }

    public void setContextLongName(String contextLongName) {
        ContextLongName = contextLongName;
    }

    public String getDictateFileName() {
        return DictateFileName;
    }

    public void setDictateFileName(String dictateFileName) {
        DictateFileName = dictateFileName;
    }

    public String getInstructionFileName() {
        return InstructionFileName;
    }

    public void setInstructionFileName(String instructionFileName) {
        InstructionFileName = instructionFileName;
    }

    public String getDocumentFileName() {
        return DocumentFileName;
    }

    public void setDocumentFileName(String documentFileName) {
        DocumentFileName = documentFileName;
    }

    public String getRecognitionType() {
        return RecognitionType;
    }

    public void setRecognitionType(String recognitionType) {
        RecognitionType = recognitionType;
    }

    public Integer getDictLengthInSec() {
        return DictLengthInSec;
    }

    public void setDictLengthInSec(Integer dictLengthInSec) {
        DictLengthInSec = dictLengthInSec;
    }

    public Integer getInstrLengthInSec() {
        return InstrLengthInSec;
    }

    public void setInstrLengthInSec(Integer instrLengthInSec) {
        InstrLengthInSec = instrLengthInSec;
    }

    public String getExtIdentifier1() {
        return ExtIdentifier1;
    }

    public void setExtIdentifier1(String extIdentifier1) {
        ExtIdentifier1 = extIdentifier1;
    }

    public String getExtIdentifier2() {
        return ExtIdentifier2;
    }

    public void setExtIdentifier2(String extIdentifier2) {
        ExtIdentifier2 = extIdentifier2;
    }

    public String getComment() {
        return Comment;
    }

    public void setComment(String comment) {
        Comment = comment;
    }

    public String getWorkTypeShortName() {
        return WorkTypeShortName;
    }

    public void setWorkTypeShortName(String workTypeShortName) {
        WorkTypeShortName = workTypeShortName;
    }

    public String getAuthorShortName() {
        return AuthorShortName;
    }

    public void setAuthorShortName(String authorShortName) {
        AuthorShortName = authorShortName;
    }

    public String getInputChannel() {
        return InputChannel;
    }

    public void setInputChannel(String inputChannel) {
        InputChannel = inputChannel;
    }

    /**
     * Builds the whole record in one pass. The only order that matters among the calls is that
     * CreatedBy is read from OwnerName after OwnerName has been set.
     */
    public XmlEmailRecoVocale(final Dictee dictee, final User user, final String fichierPourTAP, final String fichierInstructionPourTAP) {
        MySqliteHelper sqlite = MySqliteHelper.getInstance();
        SQLiteDatabase db = sqlite.getReadableDatabase();
        // Loads every stored worktype with getAll before closing the helper. The loop after close
        // only uses the list already returned.
        List<Worktype> tracages = new WorktypeDao(db).getAll();
        sqlite.close();
        // The search does not break on a match, so the last case-insensitive match in the list
        // decides Tracking. A null worktype on the dictation never matches, because
        // equalsIgnoreCase(null) returns false.
        for (Worktype tracageWrk : tracages) {
            if (tracageWrk.getName().equalsIgnoreCase(dictee.getWorktype())) {
                // Copies the worktype's tracage value, so two worktypes with the same name but
                // different tracage values are told apart only by list order.
                setTracking(tracageWrk.getTracage());
            }
        }

        setAuthor(user.getLoginName());
        // Each instance draws a new random UUID, so two records built for one dictation carry
        // different job ids.
        setJobId(UUID.randomUUID().toString());
        // Corresondance Auto Job state
        setJobState("Exported");

        setTypistShortName(dictee.getSecretaire());
        setOwnerName(user.getDisplayName());

        // correspondances qui peuvent changer selon le type de dictée
        if (MessageHelper.getString(R.string.parametreDicteeTypeDigital).equals(dictee.getTypeDictee())) {
            // Chosen when the dictation type equals the digital resource string. The same
            // web-service string is stored as both state and type.
            setRecognitionState(MessageHelper.getString(R.string.wsParametreDicteeTypeDigital));
            setRecognitionType(MessageHelper.getString(R.string.wsParametreDicteeTypeDigital));
        } else if (MessageHelper.getString(R.string.parametreDicteeTypeRecovocal).equals(dictee.getTypeDictee())) {
            // Chosen for the recovocal resource string. Any other dictation type, or a null type,
            // leaves both recognition fields null, since equals(null) is false.
            setRecognitionState(MessageHelper.getString(R.string.wsParametreDicteeTypeRecovocal));
            setRecognitionType(MessageHelper.getString(R.string.wsParametreDicteeTypeRecovocal));
        }

        setTpsystemIdGuid("00000000-0000-0000-0000-000000000000");
        // Falls back to the base-class default identification when the dictation's value is null
        // or has length 0.
        setIdentNumber(getIndentValueForXML(dictee.getIndentValue()));
        setExtIdentifier1("");
        setExtIdentifier2("");
        // Constant for every job and written in day/month/year form, a different layout from the
        // creation timestamps.
        setDueDateToComplete("01/01/0001 00:00:00");
        setDictLengthInSec(dictee.getDureeDictee());
        // The pattern gives 19 characters. The " +0000" suffix adds 6, for 25 in all. The time is
        // written in UTC, so that it matches the offset the suffix states.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The two timestamps use separate Date objects and may differ by one second. For example,
        // a device clock at UTC+1 showing hour 9 produces hour 08 here, then the " +0000" suffix.
        setDictCreationTime(sdf.format(new Date()) + " +0000");
        setCreationTime(sdf.format(new Date()) + " +0000");
        // Must come after setOwnerName, since it copies the field. Otherwise CreatedBy would be
        // null.
        setCreatedBy(OwnerName);
        // Null becomes 0. For example, a 15-second instruction gives InstrLengthInSec 15 and the
        // instruction file name, while null gives 0 and no file name.
        int dureeInstruction = dictee.getDureeInstruction() == null ? 0 : dictee.getDureeInstruction();
        setInstrLengthInSec(dureeInstruction);
        if (dureeInstruction > 0) {
            setInstructionFileName(fichierInstructionPourTAP);
        }
        setContextLongName(dictee.getContexte());
        setDictateFileName(fichierPourTAP);
        setComment("");
        // Takes the dictation's worktype text unchanged, whereas Tracking comes from the matching
        // stored worktype.
        setWorkTypeShortName(dictee.getWorktype());
        setAuthorShortName(user.getLoginName());
        // The shared input channel constant from the base class, the same for every record type.
        setInputChannel(INPUT_CHANNEL_VALUE);
        // Always empty; no document file name is taken from the dictation or the arguments.
        setDocumentFileName("");
    }
}
