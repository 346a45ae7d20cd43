package LorlaRia;

/**
 * Writes the message that the debug logger built, as it is.
 */
public class DebugFormatter extends AuditTrailFormatter {
}
