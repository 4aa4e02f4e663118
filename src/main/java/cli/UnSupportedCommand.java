/*
 * Placeholder command: act always throws UnSupportedCommandException. It parses and validates
 * nothing, and returns null for both its failure and operation strings.
 */
package cli;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnSupportedCommand extends Command {


    private static Logger _log = LoggerFactory.getLogger(UnSupportedCommand.class);

    @Override
    public void act() throws Exception {
        throw new UnSupportedCommandException();
    }

    @Override
    public String getFailureString() {
        return null;
    }

    @Override
    public String getOperationString() {
        return null;
    }

    @Override
    public void parseParamas() {
    }

    @Override
    public void validateParamas() {
    }

}
