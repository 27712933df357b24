package fm.cleao.services;

/**
 * Intent extra keys and shared constants used by the file services.
 */
public interface IIntentService {
    int BUFFER = 2048;
    /**
     * The pause in milliseconds that the file services take before they start their work.
     */
    int DELAY = 600;

    String EXTRA_FILE = "fm.cleao.services.EXTRA_FILE";
    String EXTRA_FILES = "fm.cleao.services.EXTRA_FILES";
    String EXTRA_FILE_NEW = "fm.cleao.services.EXTRA_FILE_NEW";
    String EXTRA_DESTINATION_FOLDER = "fm.cleao.services.EXTRA_DESTINATION_FOLDER";
    String EXTRA_RETURN_RESULT = "fm.cleao.services.EXTRA_RETURN_RESULT";
    String EXTRA_PASSWORD = "fm.cleao.services.EXTRA_PASSWORD";
    String EXTRA_SIZE = "fm.cleao.services.EXTRA_SIZE";
}
