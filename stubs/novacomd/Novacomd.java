/*
 * STAND-IN, not a product part: a plain stand-in for the host daemon (novacomd) and for the device
 * behind it, so that the project's own code runs on this machine over loopback. It speaks the
 * daemon's protocol as the client in com.belraria.novacom uses it; the device runs its commands
 * for real with busybox, chrooted into a device tree copied from stubs/novacomd/root and as user
 * 65534 (no capabilities). Device-only programs are small scripts in that tree. Start it as root,
 * from the project root:  java stubs/novacomd/Novacomd.java [options]
 *
 *   --state os|bootloader|installer   state at start (os)
 *   --name NAME  --uid HEX            how the device is listed (castle-linux, a fixed 40-digit uid)
 *   --battery N  --charge-to N        battery level, and the level charging stops at (15, 100)
 *   --token KEY=VALUE                 a device token (defaults in root/etc/tokens.conf)
 *   --set KEY=VALUE                   a switch for the device scripts (defaults in root/etc/standin.conf)
 *   --unplug-after TEXT               the device leaves the list after a command holding TEXT
 *   --session ID --password PW        list a session id and serve the control port 6971
 *   --tree DIR  --root DIR            the tree to copy (stubs/novacomd/root) and where to lay it (a temp folder)
 *   --delay MS                        time off the list on a reboot (300)
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;

public class Novacomd {
    static final int LIST_PORT = 6968, CTRL_PORT = 6971, MAGIC = 0xDECAFBAD, MAX_PACKET = 32768;
    static final int OOB_EOF = 0, OOB_SIGNAL = 1, OOB_RETURN = 2;
    static final String USER = "65534:65534";
    enum State { OS, BOOTLOADER, INSTALLER }

    static String uid = "3f2a9c0d7e5b41a6c8d09e1f2b3c4d5e6f708192", name = "castle-linux";
    static volatile State state = State.OS;
    static volatile int battery = 15;
    static int chargeTo = 100;
    static long delay = 300;
    static String unplugAfter, sessionId, password;
    static Path tree = Paths.get("stubs/novacomd/root"), root;
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static volatile ServerSocket dataServer;
    static int lastPort = -1;
    static final Map<Path, CountDownLatch> puts = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        Map<String, String> tokens = new LinkedHashMap<>(), settings = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String v = (i + 1 < args.length) ? args[i + 1] : "";
            switch (args[i]) {
                case "--state": state = State.valueOf(v.toUpperCase()); break;
                case "--name": name = v; break;
                case "--uid": uid = v; break;
                case "--battery": battery = Integer.parseInt(v); break;
                case "--charge-to": chargeTo = Integer.parseInt(v); break;
                case "--token": put(tokens, v); break;
                case "--set": put(settings, v); break;
                case "--unplug-after": unplugAfter = v; break;
                case "--session": sessionId = v; break;
                case "--password": password = v; break;
                case "--tree": tree = Paths.get(v); break;
                case "--root": root = Paths.get(v); break;
                case "--delay": delay = Long.parseLong(v); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
            i++;
        }
        ServerSocket list = listen(LIST_PORT);
        layTree(tokens, settings);
        writeState();
        comeUp();
        if (sessionId != null) {
            ServerSocket ctrl = listen(CTRL_PORT);
            thread(() -> { while (true) { Socket s = ctrl.accept(); thread(() -> control(s)); } });
        }
        System.out.println("novacomd stand-in: device " + name + " in " + state + ", root " + root);
        while (true) {
            try (Socket s = list.accept()) {
                ServerSocket ds = dataServer;
                if (ds != null)
                    s.getOutputStream().write((ds.getLocalPort() + " " + uid + " usb " + name
                            + (sessionId != null ? " " + sessionId : "") + "\n").getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                // the client left early
            }
        }
    }

    interface Job { void run() throws Exception; }

    static void thread(Job job) {
        Thread t = new Thread(() -> { try { job.run(); } catch (Exception e) { /* connection gone */ } });
        t.setDaemon(true);
        t.start();
    }

    static void put(Map<String, String> map, String kv) {
        int eq = kv.indexOf('=');
        map.put(kv.substring(0, eq), kv.substring(eq + 1));
    }

    static ServerSocket listen(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(LOOPBACK, port));
        return s;
    }

    static void exec(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd));
    }

    /** Copies the tree, links the busybox applets in, makes the device nodes, hands it to 65534. */
    static void layTree(Map<String, String> tokens, Map<String, String> settings) throws Exception {
        if (root == null) root = Files.createTempDirectory("novacomd-root");
        Path src = tree.toAbsolutePath();
        try (java.util.stream.Stream<Path> walk = Files.walk(src)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path to = root.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.createDirectories(root.resolve("bin"));
        Files.copy(Paths.get("/bin/busybox"), root.resolve("bin/busybox"), StandardCopyOption.REPLACE_EXISTING);
        Process list = new ProcessBuilder("/bin/busybox", "--list-full").start();
        for (String applet : new String(list.getInputStream().readAllBytes()).split("\n")) {
            Path link = root.resolve(applet.trim());
            if (applet.isBlank() || Files.exists(link, LinkOption.NOFOLLOW_LINKS)) continue;
            Files.createDirectories(link.getParent());
            Files.createSymbolicLink(link, Paths.get("/bin/busybox"));
        }
        for (String dir : new String[] { "dev", "proc", "tmp", "etc" }) Files.createDirectories(root.resolve(dir));
        String[][] nodes = { { "null", "3" }, { "zero", "5" }, { "urandom", "9" } };
        for (String[] n : nodes) {
            Files.deleteIfExists(root.resolve("dev/" + n[0]));
            exec("mknod", "-m", "666", root.resolve("dev/" + n[0]).toString(), "c", "1", n[1]);
        }
        Map<String, String> all = new LinkedHashMap<>();
        for (String line : Files.readAllLines(root.resolve("etc/tokens.conf")))
            if (line.contains("=")) put(all, line);
        all.putAll(tokens);
        StringBuilder out = new StringBuilder();
        all.forEach((k, v) -> out.append(k).append('=').append(v).append('\n'));
        Files.writeString(root.resolve("etc/tokens.conf"), out);
        StringBuilder conf = new StringBuilder();
        settings.forEach((k, v) -> conf.append(k).append("='").append(v.replace("'", "'\\''")).append("'\n"));
        Files.writeString(root.resolve("etc/standin.conf"), conf, StandardOpenOption.APPEND);
        exec("chmod", "-R", "u+rwX,go+rX", root.toString());
        exec("chown", "-R", "-h", USER, root.toString());
        exec("chmod", "1777", root.resolve("tmp").toString());
    }

    /** /proc/cmdline tells OS from INSTALLER; a reboot leaves nothing mounted. */
    static void writeState() throws Exception {
        String cmdline = (state == State.INSTALLER) ? "console=ttyS0 root=/dev/ram0 boardtype=castle-dvt3\n"
                : "console=ttyS0 root=/dev/mmcblk0p2 rootwait boardtype=castle-dvt3\n";
        Files.writeString(root.resolve("proc/cmdline"), cmdline);
        Files.writeString(root.resolve("proc/mounts"), "rootfs / rootfs rw 0 0\n");
        exec("chown", USER, root.resolve("proc/cmdline").toString(), root.resolve("proc/mounts").toString());
    }

    /** The device is listed again, on a new data port. */
    static synchronized void comeUp() throws IOException {
        ServerSocket s = new ServerSocket(0, 50, LOOPBACK);
        while (s.getLocalPort() == lastPort) s = new ServerSocket(0, 50, LOOPBACK);
        lastPort = s.getLocalPort();
        dataServer = s;
        ServerSocket server = s;
        thread(() -> { while (true) { Socket c = server.accept(); thread(() -> handle(c)); } });
    }

    /** The device leaves the list and its data port closes. */
    static synchronized void goDown() {
        try { if (dataServer != null) dataServer.close(); } catch (IOException e) { }
        dataServer = null;
    }

    static void reboot(State to) {
        goDown();
        thread(() -> { Thread.sleep(delay); state = to; writeState(); comeUp(); });
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.write(c);
        if (c == -1 && b.size() == 0) throw new EOFException();
        return b.toString(StandardCharsets.US_ASCII);
    }

    static void reply(Socket s, String text) throws IOException {
        s.getOutputStream().write((text + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    static void handle(Socket s) {
        String line = "";
        try (s) {
            line = readLine(s.getInputStream());
            String[] words = line.trim().split("\\s+");
            String url = words.length > 1 ? words[1] : "";
            int sep = url.indexOf("://");
            String scheme = sep < 0 ? url : url.substring(0, sep), path = sep < 0 ? "" : url.substring(sep + 3);
            String[] args = Arrays.copyOfRange(words, Math.min(2, words.length), words.length);
            Packets io = new Packets(s);
            boolean boot = state == State.BOOTLOADER;
            switch (words[0] + " " + scheme) {
                case "get file": if (boot) reply(s, "err 1"); else get(io, path); break;
                case "put file": if (boot) reply(s, "err 1"); else putFile(io, path); break;
                case "run file":
                    if (boot && path.isEmpty()) bootloader(io);
                    else if (boot || path.isEmpty()) reply(s, "err 1");
                    else run(io, path, args, false);
                    break;
                case "open tty": if (boot) reply(s, "err 1"); else run(io, "/bin/sh", new String[0], true); break;
                case "connect tcp-port": connect(io, Integer.parseInt(path)); break;
                case "boot mem":
                case "put mem":
                    if (!boot) { reply(s, "err 1"); break; }
                    reply(s, "ok 0");
                    io.drain(null);
                    io.end(0);
                    if (words[0].equals("boot")) reboot(State.INSTALLER);
                    break;
                default: reply(s, "err 1");
            }
        } catch (Exception e) {
            // the client left, or sent what this stand-in does not take
        }
        if (unplugAfter != null && line.contains(unplugAfter)) goDown();
    }

    /** A path of the device, resolved inside the root: absolute links start again at the root. */
    static Path resolve(String path) throws IOException {
        Deque<String> parts = new ArrayDeque<>(Arrays.asList(path.split("/")));
        Path cur = root;
        int links = 0;
        while (!parts.isEmpty()) {
            String part = parts.poll();
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) { if (!cur.equals(root)) cur = cur.getParent(); continue; }
            Path next = cur.resolve(part);
            if (Files.isSymbolicLink(next)) {
                if (++links > 40) throw new IOException("too many links");
                String target = Files.readSymbolicLink(next).toString();
                List<String> t = Arrays.asList(target.split("/"));
                for (int i = t.size() - 1; i >= 0; i--) parts.addFirst(t.get(i));
                if (target.startsWith("/")) cur = root;
                continue;
            }
            cur = next;
        }
        return cur;
    }

    static void get(Packets io, String path) throws Exception {
        Path file = resolve(path);
        CountDownLatch pending = puts.get(file);
        if (pending != null) pending.await();
        if (!Files.exists(file)) { reply(io.s, "err 2"); return; }
        reply(io.s, "ok 0");
        if (Files.isRegularFile(file))
            try (InputStream in = Files.newInputStream(file)) { io.copy(in, 0); }
        io.end(0);
    }

    static void putFile(Packets io, String path) throws Exception {
        Path file = resolve(path);
        if (!Files.isDirectory(file.getParent())) { reply(io.s, "err 2"); return; }
        CountDownLatch done = new CountDownLatch(1);
        puts.put(file, done);
        try {
            reply(io.s, "ok 0");
            try (OutputStream out = Files.newOutputStream(file)) { io.drain(out); }
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
            Files.setAttribute(file, "unix:uid", 65534);
            Files.setAttribute(file, "unix:gid", 65534);
        } finally {
            puts.remove(file);
            done.countDown();
        }
        io.end(0);
    }

    /** Runs a device program in the root; a terminal is a shell whose input lines end in \r. */
    static void run(Packets io, String path, String[] args, boolean tty) throws Exception {
        if (path.equals("/sbin/tellbootie")) {
            reply(io.s, "ok 0");
            io.end(0);
            reboot(args.length > 0 && args[0].equals("recover") ? State.BOOTLOADER : State.OS);
            return;
        }
        if (!Files.exists(resolve(path))) { reply(io.s, "err 2"); return; }
        List<String> cmd = new ArrayList<>(List.of("chroot", "--userspec=" + USER, root.toString(), path));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().clear();
        pb.environment().put("PATH", "/bin:/sbin:/usr/bin:/usr/sbin");
        pb.environment().put("HOME", "/");
        Process p = pb.start();
        reply(io.s, "ok 0");
        Thread out = new Thread(() -> { try { io.copy(p.getInputStream(), 0); } catch (IOException e) { } });
        Thread err = new Thread(() -> { try { io.copy(p.getErrorStream(), 1); } catch (IOException e) { } });
        out.start();
        err.start();
        Thread in = new Thread(() -> {
            try {
                io.pump(p.getOutputStream(), tty, signal -> exec("kill", "-" + signal, Long.toString(p.pid())));
            } catch (Exception e) {
                // the client closed its side
            }
            try { p.getOutputStream().close(); } catch (IOException e) { }
        });
        in.setDaemon(true);
        in.start();
        int rc = p.waitFor();
        out.join();
        err.join();
        io.end(rc);
        in.join(500);
    }

    static void connect(Packets io, int port) throws Exception {
        Socket remote;
        try { remote = new Socket(LOOPBACK, port); } catch (IOException e) { reply(io.s, "err 5"); return; }
        try (remote) {
            reply(io.s, "ok 0");
            thread(() -> { io.drain(remote.getOutputStream()); remote.shutdownOutput(); });
            io.copy(remote.getInputStream(), 0);
            io.end(0);
        }
    }

    /** The bootloader's command channel: the command text comes first, up to EOF 0. */
    static void bootloader(Packets io) throws Exception {
        reply(io.s, "ok 0");
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        io.drain(text);
        String[] cmd = text.toString(StandardCharsets.US_ASCII).trim().split("\\s+", 3);
        int rc = 0;
        switch (cmd[0]) {
            case "charging": {
                int want = Integer.parseInt(cmd[2]);
                io.line("charging enabled, target " + want + "%");
                while (battery < want && battery < chargeTo) {
                    battery = Math.min(Math.min(battery + 5, chargeTo), 100);
                    io.line("charger: p=" + battery + " v=" + (3600 + 10 * battery) + " ");
                    Thread.sleep(50);
                }
                break;
            }
            case "battery": io.line("battery: p=" + battery + " v=" + (3600 + 10 * battery) + " "); break;
            case "token":
                for (String t : Files.readAllLines(root.resolve("etc/tokens.conf"))) {
                    int eq = t.indexOf('=');
                    if (eq > 0) io.line("0, 0, 0, name '" + t.substring(0, eq) + "', value '" + t.substring(eq + 1) + "'");
                }
                break;
            case "usb": io.line(cmd.length > 2 ? cmd[2] : ""); break;
            case "reset": io.line("resetting"); break;
            default: io.line("unknown command " + cmd[0]); rc = 1;
        }
        io.end(rc);
        if (cmd[0].equals("reset")) reboot(State.OS);
    }

    /** The control port: login, add and remove take the session hash; logout always succeeds. */
    static void control(Socket s) {
        try (s) {
            String[] words = readLine(s.getInputStream()).trim().split("\\s+");
            String expected = sha1(sha1(uid.toLowerCase() + password) + sessionId);
            boolean ok = words[0].equals("logout") || (words.length > 2 && words[2].equals(expected));
            reply(s, ok ? "ok 0" : "err 1");
        } catch (Exception e) {
            // the client left
        }
    }

    static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes())) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    interface Signaller { void signal(int number) throws Exception; }

    /** Packets on one connection: a 16-byte header of four little-endian ints, then the payload. */
    static class Packets {
        final Socket s;
        final DataInputStream in;
        final OutputStream out;

        Packets(Socket s) throws IOException {
            this.s = s;
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
        }

        synchronized void send(int type, byte[] b, int len) throws IOException {
            byte[] packet = new byte[16 + len];
            int[] header = { MAGIC, 1, len, type };
            for (int i = 0; i < 16; i++) packet[i] = (byte) (header[i / 4] >> (8 * (i % 4)));
            System.arraycopy(b, 0, packet, 16, len);
            out.write(packet);
            out.flush();
        }

        void line(String text) throws IOException {
            byte[] b = (text + "\n").getBytes(StandardCharsets.US_ASCII);
            send(0, b, b.length);
        }

        void copy(InputStream from, int type) throws IOException {
            byte[] buf = new byte[MAX_PACKET];
            int n;
            while ((n = from.read(buf)) != -1)
                if (n > 0) send(type, buf, n);
        }

        void oob(int message, int value) throws IOException {
            byte[] b = new byte[20];
            for (int i = 0; i < 4; i++) { b[i] = (byte) (message >> (8 * i)); b[4 + i] = (byte) (value >> (8 * i)); }
            send(2, b, 20);
        }

        /** The return code, then the device's side of the socket shuts. */
        void end(int rc) {
            try { oob(OOB_RETURN, rc); s.shutdownOutput(); } catch (IOException e) { }
        }

        /** One packet from the client as {type, message, value}, data into buf; null at the end. */
        int[] next(ByteArrayOutputStream buf) throws IOException {
            byte[] h = new byte[16];
            try { in.readFully(h); } catch (EOFException e) { return null; }
            int[] v = new int[4];
            for (int i = 0; i < 16; i++) v[i / 4] |= (h[i] & 0xff) << (8 * (i % 4));
            if (v[0] != MAGIC || v[2] < 0) throw new IOException("bad packet");
            byte[] payload = new byte[v[2]];
            in.readFully(payload);
            if (v[3] != 2) { buf.write(payload); return new int[] { v[3], 0, 0 }; }
            return new int[] { 2, le(payload, 0), le(payload, 4) };
        }

        static int le(byte[] b, int at) {
            return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
        }

        /** Client data into to (may be null) until EOF 0 or the socket closes. */
        void drain(OutputStream to) throws IOException {
            pump(to, false, signal -> { });
        }

        void pump(OutputStream to, boolean tty, Signaller signaller) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int[] p;
            try {
                while ((p = next(buf)) != null) {
                    if (p[0] == 2 && p[1] == OOB_EOF && p[2] == 0) return;
                    if (p[0] == 2 && p[1] == OOB_SIGNAL) signaller.signal(p[2]);
                    if (buf.size() > 0 && to != null) {
                        byte[] data = buf.toByteArray();
                        if (tty) for (int i = 0; i < data.length; i++) if (data[i] == '\r') data[i] = '\n';
                        to.write(data);
                        to.flush();
                    }
                    buf.reset();
                }
            } catch (SocketException e) {
                // the client closed
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }
}
