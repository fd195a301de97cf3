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
 *   images.txt          path<TAB>WxH[<TAB>0xRRGGBB[<TAB>shape]] -> blank PNGs under /i/ (with a colour: a map
 *                                               pin shape in it, its point at the bottom middle, or the
 *                                               shape named: battery, fill, bars)
 *   versions.txt        group<TAB>version       -> /<group>.ver
 *   theme.txt           constants and styles    -> /theme.res (app.core.resource.ResourceReader's layout)
 *   stream/<path>.txt   typed values, one a line (byte, bool, short, char, int, utf, png WxH; a quoted
 *                                               utf value is written without its quotes)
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
        theme();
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

    /**
     * A pin of the colour: a round head over a point at the bottom middle; or the shape named (the
     * phone data widget's): a battery's outline with its knob on the right, a fill of the whole
     * image, or four bars rising to the right in the image's width less 4 (its signal bars).
     */
    static byte[] drawn(String size, String colour, String shape) throws IOException {
        String[] wh = size.trim().split("x");
        int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(Integer.decode(colour)));
        if (shape.equals("battery")) {
            g.drawRect(1, 2, w - 4, h - 5);
            g.fillRect(w - 2, h / 3, 2, h - 2 * (h / 3));
        } else if (shape.equals("fill")) {
            g.fillRect(0, 0, w, h);
        } else if (shape.equals("bars")) {
            for (int i = 0; i < 4; i++) g.fillRect(i * ((w - 4) / 4), h - (i + 1) * h / 4, (w - 4) / 4 - 1, (i + 1) * h / 4);
        } else {
            g.fillOval(0, 0, w, w);
            g.fillPolygon(new int[] {w / 5, w - w / 5, w / 2}, new int[] {w * 3 / 4, w * 3 / 4, h}, 3);
            g.setColor(java.awt.Color.WHITE);
            g.fillOval(w / 3, w / 3, w / 3, w / 3);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static void images() throws IOException {
        Map<String, byte[]> bySize = new HashMap<>();
        for (String l : lines(src.resolve("images.txt"))) {
            String[] f = l.split("\t");
            byte[] b = f.length > 2 ? drawn(f[1], f[2], f.length > 3 ? f[3] : "pin") : bySize.get(f[1]);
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
                        // a quoted value is written without its quotes ("" empty, " " a space)
                        case "utf": o.writeUTF(v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v); break;
                        case "png": { byte[] b = png(v); o.writeShort(b.length); o.write(b); break; }
                        default: throw new IOException(p + ": unknown type " + type);
                    }
                }
            }
        }
    }

    /** Attribute names by value type id (app.screen.ResourceLoader.readValue); 8-12 are bare constants. */
    static final String[] ATTRS = {"fgColor", "bgColor", "transparency", "margin", "padding", "font",
        "border", "bgImage", "", "", "", "", "", "bgType", "align"};

    /**
     * One resource file: version 1, revision 0, the font constants and the styles' font descriptors
     * as named fonts (bitmap fonts when read), then the table "main_theme": the attribute names, the
     * uiids (index 0 unused), then the items (short uiid index or 0, byte type id, bool selected,
     * value). A font constant X is also the item "X.font" naming its font.
     */
    static void theme() throws IOException {
        List<String[]> items = new ArrayList<>();
        Map<String, String> fonts = new LinkedHashMap<>();
        List<String> names = new ArrayList<>(Collections.singletonList(""));
        for (String l : lines(src.resolve("theme.txt"))) {
            String[] f = l.split("\t");
            // "*" is the default font every style falls back to (the bare attribute "font").
            if (f[1].equals("font")) fonts.put(f[0].equals("*") ? "default" : f[0], f[2]);
            items.add(f);
        }
        ByteArrayOutputStream tb = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(tb);
        int count = 0;
        for (String[] f : items) {
            if (f[0].equals("style")) {
                boolean sel = f[1].endsWith(".sel#");
                String uiid = sel ? f[1].substring(0, f[1].length() - 5) : f[1];
                if (!names.contains(uiid)) names.add(uiid);
                short id = (short) names.indexOf(uiid);
                String[] v = f[2].trim().split(" ");
                t.writeShort(id); t.writeByte(0); t.writeBoolean(sel); t.writeInt(Integer.decode(v[0]));
                t.writeShort(id); t.writeByte(1); t.writeBoolean(sel); t.writeInt(Integer.decode(v[1]));
                // The style's font is a named bitmap font (the descriptor is its name).
                fonts.putIfAbsent(v[2], v[2]);
                t.writeShort(id); t.writeByte(5); t.writeBoolean(sel); t.writeBoolean(true); t.writeUTF(v[2]);
                t.writeShort(id); t.writeByte(3); t.writeBoolean(sel); t.writeUTF(sides(v[3]));
                t.writeShort(id); t.writeByte(4); t.writeBoolean(sel); t.writeUTF(sides(v[4]));
                count += 5;
                continue;
            }
            if (f[1].equals("font") || f[1].equals("hex") || f[1].equals("byte") || f[1].equals("image") || f[1].equals("border")) {
                // An attribute of a uiid, "<uiid>.<attr>"; a font constant X is "X.font".
                int dot = f[1].equals("font") ? f[0].length() : f[0].lastIndexOf('.');
                String uiid = f[0].equals("*") ? "" : f[0].substring(0, dot);
                String attr = f[1].equals("font") ? "font" : f[0].substring(dot + 1);
                if (!names.contains(uiid)) names.add(uiid);
                t.writeShort(names.indexOf(uiid));
                t.writeByte(Arrays.asList(ATTRS).indexOf(attr)); t.writeBoolean(false);
                switch (f[1]) {
                    case "font": t.writeBoolean(true); t.writeUTF(f[0].equals("*") ? "default" : f[0]); break;
                    case "hex": t.writeInt(Integer.decode(f[2])); break;
                    case "byte": t.writeByte(Integer.decode(f[2])); break;
                    case "image": t.writeUTF(f[2]); break;
                    default: {
                        // "name*n": n times the same image; else comma-separated names.
                        String[] b = f[2].contains("*") ? Collections.nCopies(Integer.parseInt(
                            f[2].substring(f[2].indexOf('*') + 1)), f[2].substring(0, f[2].indexOf('*')))
                            .toArray(new String[0]) : f[2].split(",");
                        t.writeByte(0); t.writeByte(b.length);
                        for (String x : b) t.writeUTF(x);
                    }
                }
                count++;
                continue;
            }
            if (!names.contains(f[0])) names.add(f[0]);
            t.writeShort(names.indexOf(f[0]));
            switch (f[1]) {
                case "bool": t.writeByte(8); t.writeBoolean(false); t.writeBoolean(Boolean.parseBoolean(f[2])); break;
                case "int": t.writeByte(9); t.writeBoolean(false); t.writeInt(Integer.decode(f[2])); break;
                case "color": t.writeByte(11); t.writeBoolean(false); t.writeInt(Integer.decode(f[2])); break;
                case "ints": {
                    String[] v = f[2].split(",");
                    t.writeByte(10); t.writeBoolean(false); t.writeInt(v.length);
                    for (String x : v) t.writeInt(Integer.parseInt(x.trim()));
                    break;
                }
                default: throw new IOException("theme.txt: unknown type " + f[1]);
            }
            count++;
        }
        try (DataOutputStream o = create("theme.res")) {
            o.writeByte(1); o.writeByte(0);
            o.writeShort(fonts.size() + 1);
            for (Map.Entry<String, String> e : fonts.entrySet()) {
                o.writeByte(1); o.writeUTF(e.getKey()); o.writeUTF(e.getValue());
            }
            o.writeByte(2); o.writeUTF("main_theme");
            o.writeByte(ATTRS.length);
            for (String a : ATTRS) o.writeUTF(a);
            o.writeShort(names.size());
            for (int i = 0; i < names.size(); i++) { o.writeShort(i); o.writeUTF(names.get(i)); }
            o.writeShort(count);
            t.flush();
            o.write(tb.toByteArray());
        }
    }

    /** One value for all four sides, or four as top,bottom,left,right. */
    static String sides(String v) {
        return v.contains(",") ? v : v + "," + v + "," + v + "," + v;
    }
}
