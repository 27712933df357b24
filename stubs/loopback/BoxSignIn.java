/*
 * Stand-in for Box's sign-in (its OAuth 2 page in a browser, which can't be reached here): hands
 * back, as the account's access token, a token of the replacement Box server (loopback.BoxServer)
 * that is running, for the login the "box.login" setting names; with none running it fails as
 * offline.
 */
package loopback;

import java.io.IOException;

public final class BoxSignIn {

    private BoxSignIn() {
    }

    public static String signIn() throws IOException {
        BoxServer server = LoopbackServer.running(BoxServer.class);
        if (server == null) throw new IOException("NetworkError");
        // Unlike Box, no one is asked to sign in; an unset box.login gives a fixed login.
        return server.signIn(System.getProperty("box.login", "user@example.com"));
    }
}
