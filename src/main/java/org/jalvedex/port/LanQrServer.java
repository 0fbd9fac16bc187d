/*
 * Serves a small HTTP page on the local network that shows a PNG QR image and keeps it current.
 * The constructor binds an ephemeral port, builds the HTML once and starts a daemon listener
 * thread that hands each accepted socket to a two-thread pool. Each worker reads one request,
 * checks Host and Origin, answers "/", "/status" or "/qr.png" and closes the socket. The page's
 * script polls "/status" every second and reloads "/qr.png" whenever the revision changes. update
 * and close publish a new Frame through a volatile field, so a worker reads a revision and an
 * image that belong together.
 */
package org.jalvedex.port;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class LanQrServer implements Closeable {
    // "\r\n\r\n" as the last four bytes read.
    private static final int HEADER_TERMINATOR = 0x0d0a0d0a;

    private final ServerSocket server = new ServerSocket();
    /**
     * Sockets accepted but not yet finished, so close can force them shut; each worker removes its
     * own socket when it is done.
     */
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /**
     * Two worker threads and a queue of four: with two requests running and four waiting, a
     * seventh is rejected and its socket is closed at once. The threads are daemons, so they don't
     * keep the process alive.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            2,
            2,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(4),
            runnable -> {
                Thread thread = new Thread(runnable, "steam-qr-http");
                thread.setDaemon(true);
                return thread;
            }
    );
    private final String authority;
    private final byte[] page;

    /**
     * Starts at revision 0 with no image, so /status reports ready false until update supplies
     * bytes.
     */
    private volatile Frame frame = new Frame(0L, null);
    private volatile boolean closed;

    LanQrServer(InetAddress address, String title, String status, String ended) throws IOException {
        try {
            // Port 0 lets the system choose a free port; the backlog of 4 limits connections
            // waiting to be accepted.
            server.bind(new InetSocketAddress(address, 0), 4);
        } catch (IOException e) {
            // On bind failure the pool and socket are released here, because the caller never
            // receives an object it could close.
            workers.shutdownNow();
            server.close();
            throw e;
        }
        // An IPv6 literal is bracketed in the URL and in the Host header browsers send.
        authority = (address instanceof Inet6Address ? "[" + address.getHostAddress() + "]"
                : address.getHostAddress()) + ":" + server.getLocalPort();
        page = html(title, status, ended).getBytes(StandardCharsets.UTF_8);
        // The listener runs until closed; any accept failure not caused by close shuts the whole
        // server down.
        Thread thread = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    clients.add(socket);
                    try {
                        workers.execute(() -> serve(socket));
                    } catch (RejectedExecutionException e) {
                        clients.remove(socket);
                        socket.close();
                    }
                } catch (IOException e) {
                    // close sets closed before it closes the server socket, so the accept failure
                    // this causes is recognised here and close does not run twice.
                    if (!closed) {
                        close();
                    }
                }
            }
        }, "steam-qr-listen");
        thread.setDaemon(true);
        thread.start();
    }

    String url() {
        return "http://" + authority + "/";
    }

    /**
     * Synchronized with close so each change raises the revision by exactly one; once closed,
     * updates are ignored and the empty frame set by close stays.
     */
    synchronized void update(byte[] png) {
        if (closed) return;
        // Images over 256 KiB (262144 bytes) are refused with an exception; null clears the image
        // but still bumps the revision.
        if (png != null && png.length > 256 * 1024) {
            throw new IllegalArgumentException("QR image budget");
        }
        // Cloned so that later changes to the caller's array cannot alter bytes already being
        // served.
        frame = new Frame(frame.revision + 1L, png == null ? null : png.clone());
    }

    private void serve(Socket socket) {
        try (Socket ignored = socket) {
            // The socket timeout bounds each read and the deadline bounds the whole header. A read
            // timeout throws and ends the connection silently, while an expired deadline or 8192
            // bytes without a terminator gets 431.
            socket.setSoTimeout(2000);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
            int recent = 0;
            while (header.size() < 8192 && System.nanoTime() < deadline) {
                int value = in.read();
                if (value < 0) return;
                header.write(value);
                // recent keeps the last four bytes read, each new byte shifting in at the low end;
                // after "\r\n\r\n" it equals HEADER_TERMINATOR and reading stops, leaving any body
                // unread.
                recent = (recent << 8) | value;
                if (recent == HEADER_TERMINATOR) break;
            }
            if (recent != HEADER_TERMINATOR) {
                respond(socket, 431, "text/plain",
                        "Header too large".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] lines = header.toString(StandardCharsets.US_ASCII.name()).split("\r\n");
            // The request line must have three parts: method, target and version. A header of
            // blank lines alone leaves no line at all.
            String[] first = lines.length == 0 ? lines : lines[0].split(" ", 3);
            if (first.length != 3) {
                respond(socket, 400, "text/plain", new byte[0]);
                return;
            }
            String host = "";
            String origin = "";
            // Lines without a colon are skipped; if Host or Origin repeats, the last value wins.
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon < 0) continue;
                String name = lines[i].substring(0, colon).trim();
                String value = lines[i].substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Host")) host = value;
                if (name.equalsIgnoreCase("Origin")) origin = value;
            }
            // Only answer requests addressed to this server's own authority and origin.
            if (!authority.equalsIgnoreCase(host)
                    || !(origin.isEmpty() || origin.equalsIgnoreCase("http://" + authority))) {
                respond(socket, 403, "text/plain", new byte[0]);
                return;
            }
            // Only GET is served; this check comes after Host and Origin, so a request naming
            // another host gets 403 whatever its method.
            if (!first[0].equals("GET")) {
                respond(socket, 405, "text/plain", new byte[0]);
                return;
            }
            // The query is dropped, so "/qr.png?r=3" matches "/qr.png"; the page adds the revision
            // there only so each image URL is new.
            String path = first[1].split("\\?", 2)[0];
            // One read of the volatile field, so revision and image come from the same Frame even
            // if update runs meanwhile.
            Frame current = frame;
            // A connection that arrives while close runs gets no answer.
            if (closed) return;
            if (path.equals("/")) {
                respond(socket, 200, "text/html; charset=utf-8", page);
            } else if (path.equals("/status")) {
                // e.g. {"revision":3,"ready":true}; the page's script shows the image only when
                // ready is true.
                String json = "{\"revision\":" + current.revision + ",\"ready\":"
                        + (current.png != null) + "}";
                respond(socket, 200, "application/json; charset=utf-8",
                        json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/qr.png") && current.png != null) {
                respond(socket, 200, "image/png", current.png);
            } else {
                // "/qr.png" with no image, before any update or after close, answers 503, which
                // the script treats as failure and shows the ended text; any other path gets 404.
                respond(socket, path.equals("/qr.png") ? 503 : 404, "text/plain",
                        new byte[0]);
            }
        } catch (IOException ignored) {
        } finally {
            // Runs on every exit path, the early returns included, so clients only holds
            // connections still open.
            clients.remove(socket);
        }
    }

    private static void respond(
            Socket socket,
            int status,
            String type,
            byte[] body
    ) throws IOException {
        // Any status not listed maps to "Service Unavailable", the reason used for 503.
        String reason = status == 200 ? "OK" :
                status == 400 ? "Bad Request" :
                        status == 403 ? "Forbidden" :
                                status == 404 ? "Not Found" :
                                        status == 405 ? "Method Not Allowed" :
                                                status == 431 ? "Request Header Fields Too Large" :
                                                        "Service Unavailable";
        OutputStream out = socket.getOutputStream();
        // Connection: close matches serve closing the socket after one response, and
        // Content-Length tells the client where the body ends.
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "X-Content-Type-Options: nosniff\r\n"
                + "X-Frame-Options: DENY\r\n"
                + "Referrer-Policy: no-referrer\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /**
     * Escapes the characters that matter in element text and attribute values, so title and
     * messages are inserted as plain text.
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Built once in the constructor; the ended paragraph stays hidden and its text replaces the
     * status whenever a poll fails, such as after close.
     */
    private static String html(String title, String status, String ended) {
        return "<!doctype html><html><meta charset='utf-8'><meta name='viewport' "
                + "content='width=device-width,initial-scale=1'><title>" + escape(title)
                + "</title><style>body{margin:0;min-height:100vh;display:grid;place-items:center;"
                + "background:#0b1423;color:#edf3fa;font:16px system-ui}main{max-width:560px;padding:24px;"
                + "text-align:center}h1{font-size:22px}img{width:min(78vw,440px);height:auto;background:white;"
                + "padding:16px;border-radius:12px;image-rendering:pixelated}p{line-height:1.6;color:#b7cce1}</style>"
                + "<main><h1>" + escape(title) + "</h1><img id='qr' hidden alt='Steam QR'>"
                + "<p id='status'>" + escape(status) + "</p><p id='ended' hidden>" + escape(ended)
                + "</p></main><script>let revision=-1;const qr=document.getElementById('qr'),"
                + "status=document.getElementById('status'),guide=status.textContent;async function refresh(){"
                + "try{const response=await fetch('/status',{cache:'no-store'});if(!response.ok)throw Error();"
                + "const s=await response.json();qr.hidden=!s.ready;if(s.ready&&s.revision!==revision){"
                + "revision=s.revision;qr.src='/qr.png?r='+revision;}status.textContent=guide;}"
                + "catch(e){qr.hidden=true;status.textContent=document.getElementById('ended').textContent;}"
                + "setTimeout(refresh,1000);}refresh();</script></html>";
    }

    @Override
    public synchronized void close() {
        // Set first so that the listener and workers see the shutdown before the sockets they use
        // start failing.
        closed = true;
        // The empty frame makes any later /qr.png answer 503 and /status report ready false.
        frame = new Frame(frame.revision + 1L, null);
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
        clients.clear();
        // shutdownNow interrupts running workers and drops queued tasks; their sockets were added
        // to clients at accept, so the loop above has already closed them.
        workers.shutdownNow();
    }

    private static final class Frame {
        final long revision;
        final byte[] png;

        Frame(long revision, byte[] png) {
            this.revision = revision;
            this.png = png;
        }
    }
}
