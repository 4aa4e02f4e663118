/*
 * Prints Cli.VERSION to standard output and also logs it at info level. The command registers
 * itself with JCommander to parse its arguments and needs no validation. Its help is two plain
 * println lines instead of a commons-cli formatter.
 */
package cli;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionCommand extends Command {

    private static Logger _log = LoggerFactory.getLogger(VersionCommand.class);

    @Override
    public void act() throws Exception {
        System.out.println(Cli.VERSION);

        _log.info("version: " + Cli.VERSION);
    }

    @Override
    public String getFailureString() {
        return "Failed to get version";
    }

    @Override
    public String getOperationString() {
        return "Get seetest-remote-debugging-cli version";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.VERSION.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {
    }

    public static void printHelpVersion() {
        System.out.println("usage: version");
        System.out.println("Print the product version");
    }

}
