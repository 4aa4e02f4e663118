package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import testsupport.Rig;

class DummyConnectToServerCommandTest {

    /** dummy_connect takes start-remote-debug's options and runs its session until the reservation ends. */
    @Test
    void dummyConnectRunsAStartRemoteDebugSession() throws Exception {
        String serial = "emulator-5582";
        int port = Rig.freePort();
        // The short reservation lets the session end on its own, so runCli returns and the output
        // can be checked.
        Rig.standIn(port, "-accesskey", "KEY", "-device", "android:" + serial, "-reservation", "2");
        Rig.cliLogger();
        Rig.daemon();
        String out = Rig.output(() -> assertEquals(0, Cli.runCli(new String[] {"dummy_connect", "--url", "http://127.0.0.1:" + port,
                "--serial-number", serial, "--access-key", "KEY"})));
        assertTrue(out.contains("Established Remote Debugging Connection with Device " + serial), out);
        assertTrue(out.contains("Session with the device has ended"), out);
    }
}
