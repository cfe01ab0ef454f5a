package beldetia.license;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a record of lic.log as one line: time, level, logger and message, followed by the stack
 * trace of what was thrown.
 */
class LicenseLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringWriter out = new StringWriter();
        out.write(String.format("%1$tF %1$tT.%1$tL %2$s %3$s: %4$s%n", record.getMillis(), record.getLevel(),
                record.getLoggerName(), formatMessage(record)));
        if (record.getThrown() != null) {
            record.getThrown().printStackTrace(new PrintWriter(out));
        }
        return out.toString();
    }
}
