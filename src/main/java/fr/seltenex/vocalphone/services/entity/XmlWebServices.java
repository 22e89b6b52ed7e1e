/*
 * Builds the batch-import XML record used in web-service mode, filling its fields in the
 * constructor from the dictation, the user and the two file names. Unlike the email records, it
 * reads no database and sets no timestamps, job id or tracking. App-side strings for priority and
 * dictation type are translated into web-service strings through MessageHelper resources. The
 * identification value uses the base-class fallback, and the instruction length and file name are
 * optional elements. The annotations give the XML element names, and the accessors allow values to
 * be replaced before serialization.
 */
package fr.seltenex.vocalphone.services.entity;

import fr.seltenex.vocalphone.R;
import fr.seltenex.vocalphone.helper.MessageHelper;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.User;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Classe global pour les dictees numerique et vocales en mode WS
 *
 */
@Root(name = "DictaPlus_5.0_ThirdPartyBatchModeImport")
public class XmlWebServices extends XmlToSend {

    @Element(name = "AuthorShortName", required = true)
    private String AuthorShortName;
    @Element(name = "DictateFileName", required = true)
    private String DictateFileName;
    @Element(name = "InstructionFileName", required = false)
    private String InstructionFileName;
    /**
     * Stays null when the dictation type matches neither the digital nor the recovocal resource
     * string.
     */
    @Element(name = "RecognitionType", required = true)
    private String RecognitionType;
    /**
     * Holds the web-service form of the priority when the dictation's priority is one of the three
     * known strings. Otherwise it holds the dictation's own value unchanged.
     */
    @Element(name = "JobPriority", required = true)
    private String JobPriority;
    @Element(name = "DictLengthInSec", required = true)
    private Integer DictLengthInSec;
    /**
     * Declared not required and may stay null, because the constructor copies the dictation's
     * instruction duration without replacing null by 0.
     */
    @Element(name = "InstrLengthInSec", required = false)
    private Integer InstrLengthInSec;
    @Element(name = "ExtIdentifier1", required = true)
    private String ExtIdentifier1;
    @Element(name = "ExtIdentifier2", required = true)
    private String ExtIdentifier2;
    @Element(name = "JobTitle", required = true)
    private String JobTitle;
    @Element(name = "InputChannel", required = true)
    private String InputChannel;
    @Element(name = "TypistShortName", required = true)
    private String TypistShortName;
    @Element(name = "WorkTypeShortName", required = true)
    private String WorkTypeShortName;
    @Element(name = "Comment", required = true)
    private String Comment;
    /**
     * Receives the same fallback-adjusted identification value that the email records write as
     * IdentNumber.
     */
    @Element(name = "IdentValue", required = true)
    private String IdentValue;

    public String getAuthorShortName() {
        return AuthorShortName;
    }

    public void setAuthorShortName(String authorShortName) {
        AuthorShortName = authorShortName;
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

    public String getRecognitionType() {
        return RecognitionType;
    }

    public void setRecognitionType(String recognitionType) {
        RecognitionType = recognitionType;
    }

    public String getJobPriority() {
        return JobPriority;
    }

    public void setJobPriority(String jobPriority) {
        JobPriority = jobPriority;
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

    public String getJobTitle() {
        return JobTitle;
    }

    public void setJobTitle(String jobTitle) {
        JobTitle = jobTitle;
    }

    public String getInputChannel() {
        return InputChannel;
    }

    public void setInputChannel(String inputChannel) {
        InputChannel = inputChannel;
    }

    public String getTypistShortName() {
        return TypistShortName;
    }

    public void setTypistShortName(String typistShortName) {
        TypistShortName = typistShortName;
    }

    public String getWorkTypeShortName() {
        return WorkTypeShortName;
    }

    public void setWorkTypeShortName(String workTypeShortName) {
        WorkTypeShortName = workTypeShortName;
    }

    public String getComment() {
        return Comment;
    }

    public void setComment(String comment) {
        Comment = comment;
    }

    public String getIdentValue() {
        return IdentValue;
    }

    public void setIdentValue(String identValue) {
        IdentValue = identValue;
    }

    /**
     * Each field is set from its source exactly once. No call reads another field, so the order of
     * the setter calls does not affect the result.
     */
    public XmlWebServices(final Dictee dictee, final User user, final String fichierPourTAP, final String fichierInstructionPourTAP) {
        setAuthorShortName(user.getLoginName());
        setDictateFileName(fichierPourTAP);
        // Starts from the dictation's priority and replaces it only on an exact match. For
        // example, the midPriority resource string becomes wsMidPriority, while a value matching
        // none of the three, or null, is passed on unchanged.
        String priorite = dictee.getPriorite();
        if (MessageHelper.getString(R.string.lowPriority).equals(priorite)) {
            priorite = MessageHelper.getString(R.string.wsLowPriority);
        } else if (MessageHelper.getString(R.string.midPriority).equals(priorite)) {
            priorite = MessageHelper.getString(R.string.wsMidPriority);
        } else if (MessageHelper.getString(R.string.highPriority).equals(priorite)) {
            priorite = MessageHelper.getString(R.string.wsHighPriority);
        }
        setJobPriority(priorite);
        setDictLengthInSec(dictee.getDureeDictee());
        setExtIdentifier1("");
        setExtIdentifier2("");
        setInputChannel(INPUT_CHANNEL_VALUE);
        setJobTitle(dictee.getTitre());
        // Maps the dictation type only into RecognitionType; this record has no recognition state
        // element.
        if (MessageHelper.getString(R.string.parametreDicteeTypeDigital).equals(dictee.getTypeDictee())) {
            setRecognitionType(MessageHelper.getString(R.string.wsParametreDicteeTypeDigital));
        } else if (MessageHelper.getString(R.string.parametreDicteeTypeRecovocal).equals(dictee.getTypeDictee())) {
            setRecognitionType(MessageHelper.getString(R.string.wsParametreDicteeTypeRecovocal));
        }
        setTypistShortName(dictee.getSecretaire());
        setWorkTypeShortName(dictee.getWorktype());
        setComment("");
        // A null or empty identification value becomes the base-class default; any other value is
        // kept unchanged.
        setIdentValue(getIndentValueForXML(dictee.getIndentValue()));
        // Kept as an Integer, so null passes through to InstrLengthInSec. The null check below
        // guards the unboxing in the comparison: null or 0 leaves no instruction file name, while
        // 20 sets it to fichierInstructionPourTAP.
        Integer dureeInstruction = dictee.getDureeInstruction();
        setInstrLengthInSec(dureeInstruction);
        if (dureeInstruction != null && dureeInstruction > 0) {
            setInstructionFileName(fichierInstructionPourTAP);
        }
    }
}
