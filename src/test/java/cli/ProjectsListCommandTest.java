package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

import testsupport.Rig;

class ProjectsListCommandTest {

    /** projects lists the signed-in user's projects from the cloud, by password or by access key, and says when there are none. */
    @Test
    void projectsListsTheUsersProjectsOrSaysThereAreNone() throws Exception {
        int port = Rig.freePort();
        // The key maps to the first user, who has two projects. The second user's project list is
        // empty.
        Rig.standIn(port, "-accesskey", "KEY:alice", "-user", "alice:secret:ProjA,ProjB", "-user", "bob:pw:");
        Rig.cliLogger();
        // Exact spacing of the printed list: two spaces after the colon and one space around each
        // name.
        String list = "Available projects are:  \n ProjA \n ProjB \n";
        String out = projects(port, "-username", "alice", "-password", "secret");
        assertTrue(out.contains(list), out);
        out = projects(port, "-accesskey", "KEY");
        assertTrue(out.contains(list), out);
        out = projects(port, "-username", "bob", "-password", "pw");
        assertTrue(out.contains("No available projects for user: bob"), out);
    }

    private static String projects(int port, String... credentials) throws Exception {
        // Five fixed words, then the credential words copied in from index 5.
        String[] words = new String[credentials.length + 5];
        System.arraycopy(new String[] {"projects", "-ip", "127.0.0.1", "-port", String.valueOf(port)}, 0, words, 0, 5);
        System.arraycopy(credentials, 0, words, 5, credentials.length);
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream(new byte[0])); // a prompt reads nothing
        try {
            return Rig.output(() -> assertEquals(0, Cli.runCli(words)));
        } finally {
            // Put back in finally, even when the exit-code assertion fails.
            System.setIn(stdin);
        }
    }
}
