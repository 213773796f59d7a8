package stub.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the mail server that the crash report (CrashExceptionHandler through EMailManager)
 * is sent to: a small SMTP server on loopback that accepts every message and keeps it (envelope
 * sender, recipients and the DATA text). It offers no AUTH, so the client sends without logging
 * in. Point EMailManager at it with the system properties mail.smtp.host / mail.smtp.port.
 */
public class MailServer {
    /** One accepted message. */
    public static class Mail {
        public String from;
        public final List<String> to = new ArrayList<>();
        public String data;
    }

    private final ServerSocket socket;
    private final List<Mail> mails = Collections.synchronizedList(new ArrayList<>());

    public MailServer() throws IOException {
        socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    session(client);
                } catch (IOException closed) {
                    // the server stopped, or the client hung up
                }
            }
        }, "mail stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public List<Mail> mails() {
        return mails;
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void session(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
        reply(out, "220 mail stand-in ready");
        Mail mail = new Mail();
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
            switch (command) {
                case "EHLO":
                case "HELO":
                    reply(out, "250 mail stand-in");
                    break;
                case "MAIL":
                    mail = new Mail();
                    mail.from = address(line);
                    reply(out, "250 OK");
                    break;
                case "RCPT":
                    mail.to.add(address(line));
                    reply(out, "250 OK");
                    break;
                case "DATA":
                    reply(out, "354 end with <CRLF>.<CRLF>");
                    StringBuilder data = new StringBuilder();
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        data.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
                    }
                    mail.data = data.toString();
                    mails.add(mail);
                    reply(out, "250 OK kept");
                    break;
                case "QUIT":
                    reply(out, "221 bye");
                    return;
                case "RSET":
                    mail = new Mail();
                    reply(out, "250 OK");
                    break;
                default:
                    reply(out, line.toUpperCase().startsWith("NOOP") ? "250 OK" : "502 not implemented");
            }
        }
    }

    private static String address(String line) {
        int open = line.indexOf('<');
        int close = line.indexOf('>', open);
        return open < 0 || close < 0 ? line.substring(line.indexOf(':') + 1).trim() : line.substring(open + 1, close);
    }

    private static void reply(PrintWriter out, String text) {
        out.print(text + "\r\n");
        out.flush();
    }
}
