/*
 * Stand-in for the CareLink server (servlets/DataManager), which cannot be had. It decrypts the
 * HealthLog upload (a raw RSA block holding the AES key and IV, then AES/CBC/PKCS#7 data), parses
 * the payload UploadTask.buildPayload writes and answers in the layout UploadTask.parseDownload
 * reads, encrypted with the same key and IV:
 *   mode 0 (Upload Diaries): logs one line per uploaded section and reports the count;
 *   mode 1 (Download Plans/Limits): sends the user's plan and limits from the data file.
 * A request it cannot decrypt or parse gets status 400.
 *
 * Run (Java 17):  java stubs/CareLinkServer.java [port] [data file] [upload log]
 * defaults 8080, stubs/carelink-data.txt and carelink-uploads.log in java.io.tmpdir; port 0
 * picks a free port. It listens on 127.0.0.1 only and prints
 * "CareLink stand-in listening on 127.0.0.1:<port>" once it is ready.
 *
 * The app keeps its URL http://server.example/servlets/DataManager; start the emulator's JVM
 * with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> so that request arrives here.
 * The data file is read again on every download, so it can be edited while the stub runs.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Instant;
import java.time.LocalDate;
import java.util.*;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CareLinkServer {

    /** Private half of the key whose modulus is Encryptor.SERVER_MODULUS (1024 bits). */
    private static final BigInteger MODULUS = new BigInteger(
            "8084630eb223e72d478a28591c8c0563b82b887d9a246f6acde19c761d28e08a"
            + "f2409bbef127c21c917fe05712e24b0a9eb3b902eb5c2721926261d25743012d"
            + "16927dbbfd2559797674c99806396345c16a1df0e2fdc19f879e7e4ec57e50b0"
            + "f32690aa435be5c3f8ed8ccad8230ee792fa9242d0b74af755bd0b83e21c6e6d", 16);
    private static final BigInteger PRIVATE_EXPONENT = new BigInteger(
            "3b31ff5875082182d329595556574e6234a1e4a009e04f6b900223a9a9dbbab5"
            + "7548fa13f48b1e173f93799751cce6c8b0f9d2357c883943f6e396f0261e684b"
            + "1fb6b9fdc7aa3aee8680a93d982048690cef8ab22c51eae98d600826be5cd5be"
            + "71ce186ebee32b022ca403acec2c97da3da69f8612facd6f9166ac7277cfd647", 16);
    private static final int RSA_BLOCK = 128;

    private static Path dataFile;
    private static Path uploadLog;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/carelink-data.txt");
        uploadLog = args.length > 2 ? Paths.get(args[2])
                : Paths.get(System.getProperty("java.io.tmpdir"), "carelink-uploads.log");
        loadUser("", dataFile);   // fail at start, not at the first download, on a bad data file

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Through a proxy the request line carries the absolute URL; HttpServer matches its path.
        server.createContext("/servlets/DataManager", CareLinkServer::handle);
        server.start();
        System.out.println("CareLink stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] keyAndIv;
            byte[] payload;
            try {
                keyAndIv = unwrapKey(body);
                payload = aes(Cipher.DECRYPT_MODE, keyAndIv,
                        Arrays.copyOfRange(body, RSA_BLOCK, body.length));
                answer = answer(payload);
            } catch (Exception e) {
                System.out.println("400: " + e);
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            byte[] encrypted;
            try {
                encrypted = aes(Cipher.ENCRYPT_MODE, keyAndIv, answer);
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, encrypted.length);
            exchange.getResponseBody().write(encrypted);
        }
    }

    /** Raw RSA with the private exponent; the result is the 16-byte key then the 16-byte IV. */
    private static byte[] unwrapKey(byte[] body) throws IOException {
        if (body.length < RSA_BLOCK + 16) throw new IOException("request too short");
        BigInteger c = new BigInteger(1, Arrays.copyOf(body, RSA_BLOCK));
        byte[] m = c.modPow(PRIVATE_EXPONENT, MODULUS).toByteArray();
        byte[] keyAndIv = new byte[32];
        int n = Math.min(m.length, 32);
        for (int i = 32; i < m.length; i++) {
            if (m[i - 32] != 0) throw new IOException("RSA block does not hold 32 bytes");
        }
        System.arraycopy(m, m.length - n, keyAndIv, 32 - n, n);
        return keyAndIv;
    }

    private static byte[] aes(int mode, byte[] keyAndIv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyAndIv, 0, 16, "AES"),
                new IvParameterSpec(keyAndIv, 16, 16));
        return cipher.doFinal(data);
    }

    /** Parses the request payload and builds the plain answer. */
    private static byte[] answer(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        String clientId = in.readUTF();
        for (int i = in.readByte(); i > 0; i--) in.readUTF();   // source names
        for (int i = in.readByte(); i > 0; i--) in.readUTF();   // default names
        String user = in.readUTF();
        in.readUTF();                                           // password hash, not checked
        in.readUTF();                                           // locale
        byte mode = in.readByte();
        int count = in.readByte();
        if (count < 0) throw new IOException("negative section count");
        List<String> log = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte category = in.readByte();
            int length = in.readInt();
            if (length < 0 || length > in.available()) throw new IOException("bad section length");
            in.readFully(new byte[length]);
            log.add(Instant.now() + "\tuser=" + user + "\tclient=" + clientId
                    + "\tcategory=" + category + "\tsize=" + length);
        }
        if (in.available() != 0) throw new IOException("trailing bytes after the sections");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (mode == 0) {
            Files.write(uploadLog, log, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            String message = count + (count == 1 ? " section" : " sections") + " uploaded for " + user;
            out.writeUTF(message);
            out.writeBoolean(false);
            out.writeByte(0);
            System.out.println("upload: " + message);
        } else if (mode == 1) {
            List<byte[]> sections = loadUser(user, dataFile);
            String message = sections.isEmpty() ? "No data for " + user
                    : sections.size() + " sections for " + user;
            out.writeUTF(message);
            out.writeBoolean(true);
            out.writeByte(sections.size());
            for (byte[] section : sections) out.write(section);
            System.out.println("download: " + message);
        } else {
            throw new IOException("unknown mode " + mode);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads the data file and returns the user's sections, each already framed as byte type,
     * int length, bytes: 2 = activity plan, 4 = activity totals limits, 6 = tracked limits.
     */
    private static List<byte[]> loadUser(String user, Path file) throws IOException {
        ByteArrayOutputStream plan = null;
        ByteArrayOutputStream totals = new ByteArrayOutputStream();
        ByteArrayOutputStream tracked = new ByteArrayOutputStream();
        int totalCount = 0;
        int trackedCount = 0;
        int lineNumber = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNumber++;
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            try {
                boolean mine = f[0].equals(user);
                DataOutputStream out;
                switch (f[1]) {
                    case "plan":
                        if (f.length < 7 || f.length - 6 > 127) throw new IllegalArgumentException("plan needs 1 to 127 days");
                        ByteArrayOutputStream days = new ByteArrayOutputStream();
                        out = new DataOutputStream(days);
                        out.writeUTF(f[2]);
                        out.writeInt(date(f[3]));
                        out.writeInt(date(f[4]));
                        out.writeInt(date(f[5]));
                        out.writeByte(f.length - 6);
                        for (int i = 6; i < f.length; i++) out.writeUTF(f[i]);
                        if (mine) plan = days;
                        break;
                    case "total":
                        if (f.length != 7) throw new IllegalArgumentException("total needs 5 fields");
                        int metric = Integer.parseInt(f[2]);
                        if (metric < 0 || metric > 2) throw new IllegalArgumentException("metric must be 0, 1 or 2");
                        out = new DataOutputStream(mine ? totals : new ByteArrayOutputStream());
                        out.writeInt(metric + 1);   // applyLimits subtracts one for totals
                        out.writeInt(0);
                        writeLimit(out, f, 3);
                        if (mine) totalCount++;
                        break;
                    case "tracked":
                        if (f.length != 8) throw new IllegalArgumentException("tracked needs 6 fields");
                        out = new DataOutputStream(mine ? tracked : new ByteArrayOutputStream());
                        out.writeInt(Integer.parseInt(f[2]));
                        out.writeInt(Integer.parseInt(f[3]));
                        writeLimit(out, f, 4);
                        if (mine) trackedCount++;
                        break;
                    default:
                        throw new IllegalArgumentException("unknown kind '" + f[1] + "'");
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNumber + ": " + e.getMessage(), e);
            }
        }
        List<byte[]> sections = new ArrayList<>();
        if (plan != null) sections.add(section(2, plan.toByteArray()));
        if (totalCount > 0) sections.add(section(4, counted(totalCount, totals)));
        if (trackedCount > 0) sections.add(section(6, counted(trackedCount, tracked)));
        return sections;
    }

    /** min, max, target as floats and the alert flag (1 or 0) as a byte. */
    private static void writeLimit(DataOutputStream out, String[] f, int from) throws IOException {
        out.writeFloat(Float.parseFloat(f[from]));
        out.writeFloat(Float.parseFloat(f[from + 1]));
        out.writeFloat(Float.parseFloat(f[from + 2]));
        out.writeByte(Integer.parseInt(f[from + 3]) != 0 ? 1 : 0);
    }

    /** yyyy-mm-dd as seconds since 1970 at UTC midnight. */
    private static int date(String text) {
        return Math.toIntExact(LocalDate.parse(text).toEpochDay() * 86400L);
    }

    private static byte[] counted(int count, ByteArrayOutputStream entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(count);
        entries.writeTo(bytes);
        return bytes.toByteArray();
    }

    private static byte[] section(int type, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeInt(body.length);
        out.write(body);
        return bytes.toByteArray();
    }
}
