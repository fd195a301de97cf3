import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Builds the data files the jar ships from the readable sources in src/data.
 * Run by the pom in generate-resources: java tools/DataGen.java src/data target/classes
 *
 *   text.txt            id<TAB>text             -> /text.bin (StringPool table)
 *   customization.txt   key<TAB>value           -> /customization.bin
 *   carousel.txt        [set] blocks of key=value, one widget per block -> /carousel.bin
 *   dicts/<id>.txt      one word a line         -> /dicts/<id>.bin
 *   sound.txt           words, char classes, digit codes -> /s/sound.bin and a silent clip per word
 *   images.txt          path<TAB>WxH            -> blank PNGs under /i/
 *   versions.txt        group<TAB>version       -> /<group>.ver
 *   stream/<path>.txt   typed values, one a line (byte, bool, short, char, int, utf, png WxH)
 *                                               -> /<path>  (countries, languages, fonts, charsets, templates)
 */
public class DataGen {
    static Path src, out;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        src = Paths.get(args[0]);
        out = Paths.get(args[1]);
        text();
        customization();
        carousel();
        dicts();
        sound();
        images();
        versions();
        streams();
    }

    static List<String> lines(Path p) throws IOException {
        List<String> r = new ArrayList<>();
        for (String l : Files.readAllLines(p, StandardCharsets.UTF_8))
            if (!l.isEmpty() && !l.startsWith("#")) r.add(l);
        return r;
    }

    static DataOutputStream create(String rel) throws IOException {
        Path p = out.resolve(rel);
        Files.createDirectories(p.getParent());
        return new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(p)));
    }

    /** Bytes 0-3 unused, 4-7 count, count offsets, then per entry: u16 chars, u16 UTF-8 bytes, bytes. */
    static void text() throws IOException {
        TreeMap<Integer, String> t = new TreeMap<>();
        for (String l : lines(src.resolve("text.txt"))) {
            int tab = l.indexOf('\t');
            if (t.put(Integer.parseInt(l.substring(0, tab)), l.substring(tab + 1)) != null)
                throw new IOException("text.txt: id twice: " + l);
        }
        int count = t.lastKey() + 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            String s = t.getOrDefault(i, "");
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            offsets[i] = body.size();
            body.write(s.length() >> 8); body.write(s.length());
            body.write(b.length >> 8); body.write(b.length);
            body.write(b);
        }
        try (DataOutputStream o = create("text.bin")) {
            o.writeInt(0);
            o.writeInt(count);
            for (int off : offsets) o.writeInt(off);
            body.writeTo(o);
        }
    }

    static void customization() throws IOException {
        List<String> l = lines(src.resolve("customization.txt"));
        try (DataOutputStream o = create("customization.bin")) {
            o.writeInt(l.size());
            for (String s : l) {
                int tab = s.indexOf('\t');
                o.writeUTF(s.substring(0, tab));
                o.writeUTF(s.substring(tab + 1));
            }
        }
    }

    /** int sets; per set: UTF name, int widgets; per widget: int pairs, (UTF key, UTF value)... */
    static void carousel() throws IOException {
        LinkedHashMap<String, List<LinkedHashMap<String, String>>> sets = new LinkedHashMap<>();
        List<LinkedHashMap<String, String>> cur = null;
        LinkedHashMap<String, String> w = null;
        for (String l : Files.readAllLines(src.resolve("carousel.txt"), StandardCharsets.UTF_8)) {
            if (l.startsWith("#")) continue;
            if (l.startsWith("[")) {
                sets.put(l.substring(1, l.indexOf(']')), cur = new ArrayList<>());
                w = null;
            } else if (l.trim().isEmpty()) {
                w = null;
            } else {
                if (w == null) cur.add(w = new LinkedHashMap<>());
                int eq = l.indexOf('=');
                w.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
            }
        }
        try (DataOutputStream o = create("carousel.bin")) {
            o.writeInt(sets.size());
            for (Map.Entry<String, List<LinkedHashMap<String, String>>> e : sets.entrySet()) {
                o.writeUTF(e.getKey());
                o.writeInt(e.getValue().size());
                for (Map<String, String> m : e.getValue()) {
                    o.writeInt(m.size());
                    for (Map.Entry<String, String> kv : m.entrySet()) {
                        o.writeUTF(kv.getKey());
                        o.writeUTF(kv.getValue());
                    }
                }
            }
        }
    }

    static void dicts() throws IOException {
        try (DirectoryStream<Path> d = Files.newDirectoryStream(src.resolve("dicts"), "*.txt")) {
            for (Path p : d) {
                List<String> l = lines(p);
                String name = p.getFileName().toString().replace(".txt", ".bin");
                try (DataOutputStream o = create("dicts/" + name)) {
                    o.writeInt(l.size());
                    for (String s : l) o.writeUTF(s);
                }
            }
        }
    }

    /**
     * The prompt index HyphenData.loadData reads (version 2): int version; u16 nbMap, nbDigits,
     * nbExceptions, nbHashed, numOffsets, chars; u16 char classes; u16 digit codes; no exceptions,
     * no hashed keys; then the words (u16 byte length, UTF-8), sorted, each one clip /s/<word>.wav.
     */
    static void sound() throws IOException {
        TreeSet<String> words = new TreeSet<>();
        TreeMap<Integer, String> classes = new TreeMap<>();
        List<String> digits = new ArrayList<>();
        for (String l : lines(src.resolve("sound.txt"))) {
            String[] f = l.trim().split("\\s+");
            if (f[0].equals("class")) { classes.put(Integer.parseInt(f[1]), f[2]); words.add(f[2]); }
            else if (f[0].equals("digit")) { digits.add(f[1]); words.add(f[1]); }
            else if (f[0].equals("word")) words.add(f[1]);
        }
        List<String> sorted = new ArrayList<>(words);
        int nbMap = classes.isEmpty() ? 0 : classes.lastKey() + 1;
        int chars = 0;
        for (String s : sorted) chars += s.length();
        try (DataOutputStream o = create("s/sound.bin")) {
            o.writeInt(2);
            o.writeShort(nbMap); o.writeShort(digits.size()); o.writeShort(0); o.writeShort(0);
            o.writeShort(sorted.size()); o.writeShort(chars);
            for (int i = 0; i < nbMap; i++) o.writeShort(classes.containsKey(i) ? sorted.indexOf(classes.get(i)) : -1);
            for (String d : digits) o.writeShort(sorted.indexOf(d));
            for (String s : sorted) {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                o.writeShort(b.length);
                o.write(b);
            }
        }
        for (String s : sorted) {
            try (DataOutputStream o = create("s/" + s + ".wav")) { silentWav(o, 1600); }
        }
    }

    /** 8 kHz, 8-bit mono PCM of n silent samples. */
    static void silentWav(DataOutputStream o, int n) throws IOException {
        o.writeBytes("RIFF"); o.writeInt(Integer.reverseBytes(36 + n)); o.writeBytes("WAVEfmt ");
        o.writeInt(Integer.reverseBytes(16)); o.writeShort(Short.reverseBytes((short) 1));
        o.writeShort(Short.reverseBytes((short) 1)); o.writeInt(Integer.reverseBytes(8000));
        o.writeInt(Integer.reverseBytes(8000)); o.writeShort(Short.reverseBytes((short) 1));
        o.writeShort(Short.reverseBytes((short) 8)); o.writeBytes("data"); o.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) o.write(0x80);
    }

    static byte[] png(String size) throws IOException {
        String[] wh = size.trim().split("x");
        BufferedImage img = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static void images() throws IOException {
        Map<String, byte[]> bySize = new HashMap<>();
        for (String l : lines(src.resolve("images.txt"))) {
            String[] f = l.split("\t");
            byte[] b = bySize.get(f[1]);
            if (b == null) bySize.put(f[1], b = png(f[1]));
            try (DataOutputStream o = create(f[0].substring(1))) { o.write(b); }
        }
    }

    static void versions() throws IOException {
        for (String l : lines(src.resolve("versions.txt"))) {
            String[] f = l.split("\t");
            try (DataOutputStream o = create(f[0] + ".ver")) { o.writeUTF(f[1]); }
        }
    }

    static void streams() throws IOException {
        Path root = src.resolve("stream");
        List<Path> files = new ArrayList<>();
        try (java.util.stream.Stream<Path> w = Files.walk(root)) {
            w.filter(p -> p.toString().endsWith(".txt")).forEach(files::add);
        }
        for (Path p : files) {
            String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
            try (DataOutputStream o = create(rel.substring(0, rel.length() - 4))) {
                for (String l : lines(p)) {
                    String t = l.trim();
                    if (t.isEmpty() || t.startsWith("#")) continue;
                    int sp = t.indexOf(' ');
                    String type = sp < 0 ? t : t.substring(0, sp);
                    String v = sp < 0 ? "" : t.substring(sp + 1);
                    switch (type) {
                        case "byte": o.writeByte(Integer.parseInt(v)); break;
                        case "bool": o.writeBoolean(Boolean.parseBoolean(v)); break;
                        case "short": o.writeShort(Integer.parseInt(v)); break;
                        case "char": o.writeChar(v.charAt(0)); break;
                        case "int": o.writeInt(Integer.parseInt(v)); break;
                        case "utf": o.writeUTF(v.equals("\"\"") ? "" : v); break;
                        case "png": { byte[] b = png(v); o.writeShort(b.length); o.write(b); break; }
                        default: throw new IOException(p + ": unknown type " + type);
                    }
                }
            }
        }
    }
}
