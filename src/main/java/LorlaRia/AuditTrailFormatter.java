package LorlaRia;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes the message that the logger built, as it is.
 */
public class AuditTrailFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        return record.getMessage();
    }
}
