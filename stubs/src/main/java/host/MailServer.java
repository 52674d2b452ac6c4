// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package host;

import com.atlassian.mail.Email;

import java.util.ArrayList;
import java.util.List;

/** The host's outgoing mail server: keeps the mails sent, in memory. */
public class MailServer {
    private static final List<Email> SENT = new ArrayList<>();

    public static synchronized void send(Email email) {
        SENT.add(email);
    }

    public static synchronized List<Email> getSent() {
        return new ArrayList<>(SENT);
    }
}
