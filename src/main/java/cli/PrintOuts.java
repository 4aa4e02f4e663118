/*
 * Handles console reporting for commands. Each error printer writes the command's failure string
 * and a Command.Status code to standard output, the exception message to standard error, and a
 * warning to the log. printHelp builds the full help screen: a header with Cli.VERSION, followed
 * by each command's static help printer in a fixed order.
 */
package cli;

import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class prints outputs to console
 */
public class PrintOuts {
    private static Logger _log = LoggerFactory.getLogger(PrintOuts.class);

    public static void printParameterException(Command cmd, Exception pe) {
        System.out.println("-- Error: " + cmd.getFailureString());
        System.out.println("\t" + Command.Status.ERR_INVALID_PARAMETER);
        System.err.println("\t" + pe.getMessage());
        _log.warn(String.valueOf(pe));
    }

    public static void printTimeOutException(Command cmd, TimeoutException te) {
        System.out.println("-- Error: " + cmd.getFailureString());
        System.out.println("\t" + Command.Status.ERR_TIMEOUT);
        System.err.println("\t" + te.getMessage());
        _log.warn(String.valueOf(te));
    }


    /**
     * Unlike the parameter and timeout printers, this one also dumps the stack trace to standard
     * error, and it logs the exception with its trace rather than just its string form.
     */
    public static void printException(Command cmd, Exception e) {
        System.out.println("-- Error: " + cmd.getFailureString());
        System.out.println("\t" + Command.Status.ERR_OPERATION_FAILED);
        System.err.println("\t" + e.getMessage());
        e.printStackTrace(System.err);
        _log.warn(cmd.getFailureString(), e);
    }


    public static void printConnectionSuccessMessage(String udid) {

        System.out.println("Established Remote Debugging Connection with Device " + udid);

    }

    /**
     * A command appears in help only if its printer is called here, and the order of these calls
     * is the order on screen.
     */
    public static void printHelp() {
        printHeader();

        HelpCommand.printHelpHelp();
        VersionCommand.printHelpVersion();
        ConnectToServerCommand.printHelp();
        StartRDBSession.printHelp();
        ProjectsListCommand.printHelp();
        RepairCommand.printHelp();
        LogsPathCommand.printHelp();
        SetCredentialsCommand.printHelp();
        StoreCommand.printHelp();
        CleanAllStoredDataCommand.printHelp();
        CheckIOSSymbolsCommand.printHelp();
        CopyIOSSymbolsCommand.printHelp();
        GenerateIOSSymbolsCommand.printHelp();
        DeleteIOSSymbolsCommand.printHelp();
        FetchIOSSymbolsCommand.printHelp();
        StatusCommand.printHelp();
        StopRDB.printHelp();
        StartRDB.printHelp();


    }

    private static void printHeader() {

        System.out.println();
        System.out.println("------ seetest-remote-debugging-cli " + Cli.VERSION + " ------");
        System.out.println();

    }


}
