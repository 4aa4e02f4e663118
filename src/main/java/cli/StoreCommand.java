/*
 * Saves default connection settings (server IP, port and project name) to the application
 * properties file, each only when it was supplied. JCommander fills the fields through
 * parseParamas. Validation checks the IP and port only when both are given.
 */
package cli;

import com.beust.jcommander.Parameter;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.Utils;

public class StoreCommand extends Command {

    private static Logger _log = LoggerFactory.getLogger(ConnectToServerCommand.class);

    // Specific props:
    // =================
    @Parameter(names="-ip", description="IP of server machine", required=false)
    public String ip;

    /**
     * -1 marks "not given"; act and validateParamas both test for it.
     */
    @Parameter(names="-port", description="Port", required=false)
    public int port = -1;

    @Parameter(names="-project", description="Project Name", required=false)
    public String projectname = null;

    @Override
    public void act() throws Exception {
        // An empty string counts the same as an absent one, and nothing is written for it.
        if(ip != null && !ip.isEmpty()){
            Utils.storePropertyAtAppPropFile(StoredData.SERVER_IP.toString(), ip);
        }

        if(port != -1){
            // The port is stored as its decimal text, for example 8080 becomes "8080".
            Utils.storePropertyAtAppPropFile(StoredData.SEEVER_PORT.toString(), "" + port);
        }

        if(projectname != null && !projectname.isEmpty()){
            Utils.storePropertyAtAppPropFile(StoredData.PROJECT_NAME.toString(), projectname);
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to store default data";
    }

    @Override
    public String getOperationString() {
        return "Store default data";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.STORE.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {
        if(ip != null && port != -1){
            validateIpAndPort(ip, port);
        }
    }

    public static void printHelp() {
        System.out.println();
        Options options = new Options();

        OptionBuilder.withDescription("Cloud server IP");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("cloud server ip");
        options.addOption(OptionBuilder.create("ip"));

        OptionBuilder.withDescription("Port");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("port");
        options.addOption(OptionBuilder.create("port"));

        OptionBuilder.withDescription("Project Name");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("project name");
        options.addOption(OptionBuilder.create("project"));

        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        formatter.printHelp(COMMANDS.STORE + "  [-ip <ip>] [-port <port>]" +
                        " [-project <project name>] [-v]",
                "Store default data", options, "");
    }
}
