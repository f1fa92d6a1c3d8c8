/*
 * Stand-in for the mail server the program sends through (SMTP of the DefaultMailMessageHandler.* system parameters:
 * EmailService, password/activation/unblock e-mails, MFA codes, deadline and scheduled task notifications, the
 * buffered mail sender). The SMTP server is GreenMail (com.icegreen:greenmail, Maven Central) on localhost; this class
 * only starts it and writes every message that arrives to <folder>/<recipient>/<received>-<uid>.eml, so what the
 * program sent can be read.
 *   java -cp "target/pwfl/WEB-INF/classes:target/pwfl/WEB-INF/lib/*" stub.mail.MailServerStandIn [port] [folder]
 * Defaults: port 2525, folder run/mail.
 */
package stub.mail;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MailServerStandIn {

    private static final long POLL_MILLIS = 1000L;

    private final GreenMail greenMail;

    private final Path folder;

    /** recipient/uid of the messages already written */
    private final Set<String> written = new HashSet<>();

    public MailServerStandIn(int port, Path folder) {
        this.greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2525;
        Path folder = Paths.get(args.length > 1 ? args[1] : "run/mail").toAbsolutePath();
        MailServerStandIn server = new MailServerStandIn(port, folder);
        server.greenMail.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server.greenMail::stop));
        System.out.println("Mail server stand-in: SMTP on localhost:" + port + ", received messages in " + folder);
        while (true) {
            Thread.sleep(POLL_MILLIS);
            server.writeReceived();
        }
    }

    /**
     * Writes the messages that arrived since the last call, one file per recipient's copy.
     */
    void writeReceived() throws Exception {
        SimpleDateFormat received = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
        for (GreenMailUser user : greenMail.getUserManager().listUser()) {
            MailFolder inbox = greenMail.getManagers().getImapHostManager().getInbox(user);
            for (StoredMessage message : inbox.getMessages()) {
                if (!written.add(user.getEmail() + "/" + message.getUid())) {
                    continue;
                }
                Path dir = Files.createDirectories(folder.resolve(user.getEmail().replaceAll("[^A-Za-z0-9@._-]", "_")));
                Path file = dir.resolve(received.format(message.getReceivedDate()) + "-" + message.getUid() + ".eml");
                try (OutputStream out = Files.newOutputStream(file)) {
                    message.getMimeMessage().writeTo(out);
                }
                System.out.println("Received [" + message.getMimeMessage().getSubject() + "] from "
                        + Arrays.toString(message.getMimeMessage().getFrom()) + " for " + user.getEmail() + " -> " + file);
            }
        }
    }
}
