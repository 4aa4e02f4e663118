/*
 * Prompts on the console for a username and password and stores both in the application properties
 * file through Utils. It takes no command-line options, so parseParamas only registers the command
 * and validateParamas is empty; all input and checks happen in act.
 */
package cli;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.Utils;

/**
 * This command will store username and password in the app properties file
 */
public class SetCredentialsCommand extends Command {
    private static Logger _log = LoggerFactory.getLogger(SetCredentialsCommand.class);
    public String userName = null;
    public String password = null;

    @Override
    public void act() throws Exception {
        System.out.println("UserName:");
        // Both values are read and validated before either is stored, so the two store calls run
        // only after both prompts have completed.
        userName = Utils.readUserNameFromConsole();
        validateNullOrEmpty(userName, "User name is empty");
        System.out.println("Password:");
        password = String.valueOf(Utils.readPasswordFromConsole());
        validateNullOrEmpty(password, "Password is empty");
        // The username is stored before the password, so if the second store fails, the new
        // username has already been written.
        Utils.storeUserNameAtAppPropFile(userName);
        Utils.storePaswordAtAppPropFile(password);
    }

    @Override
    public String getFailureString() {
        return "Failed to store username and password";
    }

    @Override
    public String getOperationString() {
        return "Storing username and password";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.SET_CREDENTIALS.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {}

    public static void printHelp() {
        System.out.println();
        Options options = new Options();
        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        formatter.printHelp(COMMANDS.SET_CREDENTIALS + " [-v]", "Store username and password", options, "");
    }
}
