package fr.seltenex.vocalphone;

/**
 * Defining global constants for the application
 *
 */
public final class ApplicationConstants {

	/*
	 * AUDIOPLAYERHELPER
	 */
	/**
	 * Key for I/O error
	 */
	public static final String AUDIOPLAYERHELPER_IO_ERROR = "httphelper.io.error";
	
	
	/*
	 * WAVFILEHELPER CONSTANTS
	 */
	public static final String WAVFILEHELPER_WRITE_WAV_DATA_ERROR = "wavfilehelper.write.wav.data.error";
	/**
	 * Every *_ERROR value is a message key, not the text shown to the user.
	 */
	public static final String WAVFILEHELPER_FINAL_SIZE_NOT_GOOD_ERROR = "wavfilehelper.final.size.not.good.error";
	public static final String WAVFILEHELPER_END_START_POSITION_ERROR = "wavfilehelper.end.start.position.error";
	public static final String WAVFILEHELPER_POSITION_TOO_BIG_ERROR = "wavfilehelper.position.too.big.error";
	public static final String WAVFILEHELPER_CLOSE_ERROR = "wavfilehelper.close.error";
	public static final String WAVFILEHELPER_FILE_NOT_FOUND = "wavfilehelper.file.not.found.error";
	/**
	 * This suffix is added to a file name to name its temporary copy.
	 */
	public static final String WAVFILEHELPER_SUFFIX_TEMP_FILE = ".bak";
	/**
	 * Byte offset of the "fmt " chunk in a canonical 44-byte WAV header, right after the 12-byte
	 * RIFF header ("RIFF", size, "WAVE").
	 */
	public static final int WAVFILE_POSITION_FMT = 12;
	/**
	 * Byte offset of the "data" chunk ID in the same header; the 4-byte data size follows at 40
	 * and the samples start at 44.
	 */
	public static final int WAVFILE_POSITION_DATABLOCKID = 36;
	public static final int WAVFILE_POSITION_DATAS = 36;
	/**
	 * Byte offset of the byte-rate field; with the recorder settings below it holds 11025 * 1 * 16
	 * / 8 = 22050 bytes per second.
	 */
	public static final int WAVFILE_POSITION_BYTEPERSEC = 28;
    /**
     * Sample rate, channel count and bits per sample together give the header's byte rate and
     * block align (1 * 16 / 8 = 2 bytes per frame), so one second of audio is 22050 bytes.
     */
    public static final int WAVFILE_RECORDER_SAMPLERATE = 11025;
	public static final int WAVFILE_NB_CHANNELS = 1;
	public static final int WAVFILE_RECORDER_BPP = 16;
	
	/*
	 * AUDIORECORDHELPER CONSTANTS
	 */
    public static final String AUDIORECORDHELPER_AUDIO_RECORDER_TEMP_FILE = "record_temp.raw";
    public static final String AUDIORECORDHELPER_AUDIO_RECORDER_FILE_EXT_WAV = ".wav";
	 
	 

	// MainRestService
	/**
	 * Key for received JSON data from flux
	 */
	public static final String MAINRESTSERVICE_JSON_DATA_ERROR = "MainRestService.json.data.error";
	
	/**
	 * Key for empty return
	 */
	 public static final String MAINRESTSERVICE_MISSING_RESULT_ERROR = "MainRestService.missing.result.error";
	 /**
	  * Key for missing data in message
	  */
	 public static final String MAINRESTSERVICE_MISSING_DATA_ERROR = "MainRestService.missing.data.error";
	 
	 /**
	  * Key for XML data error
	  */
	 public static final String MAINRESTSERVICE_XML_DATA_ERROR = "MainRestService.xml.data.error";
	 
	 /**
	  * Key for Speex error
	  */
	 public static final String MAINRESTSERVICE_SPEEX_ERROR = "MainRestService.speex.error";
	 	 
	 /*
	  * Keys for return 
	  */
	 public static final String MAINRESTSERVICE_OK_RETURN_SEND_DICTATED = "Fini";
	 
	 /**
	  * Key for WS return error
	  */
	 public static final String WS_ZIP_ERROR = "exchange.zip.error";
	 
	 /*
	  * FTP return error
	  */
	 public static final String MAINRESTSERVICE_FTP_ERROR = "FTP.error";
	 
	 /*
	  * EXCHANGE return error
	  */
	 public static final String MAINRESTSERVICE_EXCHANGE_ERROR = "Exchange.error";
	 
	 /*
	 * MailService
	 */
	/**
	* Default batch content
	*/
	public static final String MAILSERVICE_BATCH = "Batch";
	
	 /**
	  * Key for missing data in message
	  */
	 public static final String MAILSERVICE_XML_DATA_ERROR = "MailService.xml.data.error";
	 
	 /**
	  * Key for XML error writing
	  */
	 public static final String MAILSERVICE_XML_WRITE_ERROR = "MailService.xml.write.error";
	 
	 /**
	  * This is the same key as AUDIOPLAYERHELPER_IO_ERROR, so I/O failures from both helpers
	  * resolve to one message.
	  */
	 public static final String HTTPHELPER_IO_ERROR = "httphelper.io.error";
	 
	 public static final String HTTPHELPER_KEY_JSON_DATA = "IdentifiantString";
	
	 public static final String HTTPHELPER_BAD_URL  = "httphelper.bad.url.error";
	 
	 public static final String HTTPHELPER_STATE_ERROR = "httphelper.state.error";
	 
	 public static final String HTTPHELPER_PROTOCOL_ERROR = "httphelper.protocol.error";
	 
	 public static final String HTTPHELPER_ENCODING_ERROR = "httphelper.encoding.error";
	 
	 /**
	  * Extra to transfert selected site
	  */
	 public static final String SITEACTIVITY_EXTRA_SITE = "site";
	 
	 /**
	  * Extra to transfert current user
	  */
	 public static final String WORKFLOWLISTACTIVITY_EXTRA_USER = "user";
	 
	 /*
	  * Audoi dictee temp wav file.
	  */
	 public static final String AUDIOACTIVITY_DICT_TEMP_WAV_FILE = "dicttemp";
	 
	 /*
	  * Audio instruction temp wave file
	  */
	 public static final String AUDIOACTIVITY_INST_TEMP_WAV_FILE = "insttemp";
	 
	 /*
	  * Audio insertion temp wave file
	  */
	 public static final String AUDIOACTIVITY_INSERT_TEMP_WAV_FILE = "inserttemp";
	 
	 /*
	  * Suffix instruction file
	  */
	 public static final String SUFFIX_INSTRUCTION_FILE = "-i.wav";
	 
	 /*
	  * Suffix dictated file
	  */
	 public static final String SUFFIX_DICTATED_FILE = ".wav";	
	 
	 /*
	  * Suffix xml file
	  */
	 public static final String SUFFIX_XML_FILE = ".xml";
	 
	 /*
	  * Workflow activity flag
	  */
	 public static final String AUDIOACTIVITY_SHOW_WORKFLOW = "showWorkflow";
	 
	// Variable name for shared preferences
    public static final String FILENAME_SHARED_PREFERENCES = "cataloguePrefs";
    public static final String EXTRA_DICTEE="dictee";

    // Flag to avoir record dialog window
    public static final String SHOW_SETTINGS_FOR_RECORD = "showSettingsForRecord";

	// pref file identifier
	public static final String PREFS_NAME = "fr.seltenex.vocalphone.prefsfile";
	// keys to identify preferences key-values pairs
	public static final String FORMAT = "format";
	/**
	 * These strings are the names under which preference values are stored; renaming one leaves
	 * values already saved under the old name unreachable.
	 */
	public static final String SAMPLERATE = "samplerate";
	public static final String INDENTVALUE = "indentvalue";
	public static final String JOBTITLE = "jobtitle";
	/**
	 * This is a date pattern, not a preference key: two-digit day, two-digit month and four-digit
	 * year with no separators, always eight characters.
	 */
	public static final String DATE_FORMAT = "ddMMyyyy";
	public static final String CLEANDURATION = "cleanNbDay";
	public static final String VALIDATE_BEFORE_SEND = "validateBeforeSend";
	public final static String SCANNER = "scanner";
    public final static String PUSH_TO_TALK = "pushToTalk";
    public final static String INPUT_METHOD = "inputMethod";
    public final static String LINKDICTATION = "linkDictation";
    public final static String NUMERO_ICARE = "numeroIcare";
}
