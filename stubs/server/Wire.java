package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's binary encodings as the stand-in server reads and writes them: the reply chunks and
 * the Place record (app.place.Place.writeTo/readFrom).
 */
final class Wire {

    private Wire() {
    }

    /** A reply body under construction: data chunks, at most one error, then the end chunk. */
    static final class Reply {
        final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        int headerInt;
        private boolean closed;

        /** Adds a data chunk, sent uncompressed (flag 0). */
        void chunk(int type, byte[] data) throws IOException {
            DataOutputStream out = new DataOutputStream(chunks);
            out.writeByte(0);
            out.writeByte(type);
            out.writeInt(data.length);
            out.write(data);
        }

        /** Adds an error chunk (type 0: code, message); the client stops reading after it. */
        void error(int code, String message) throws IOException {
            Body b = new Body();
            b.out.writeByte(code);
            b.out.writeUTF(message);
            chunk(0, b.bytes());
            closed = true;
        }

        /** The whole reply: version 0, the header int, the chunks and the end chunk. */
        byte[] finish() throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(all);
            out.writeByte(0);
            out.writeInt(headerInt);
            out.write(chunks.toByteArray());
            if (!closed) {
                out.writeByte(0);
                out.writeByte(1);
                out.writeInt(0);
            }
            return all.toByteArray();
        }
    }

    /** A chunk body being written. */
    static final class Body {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);

        byte[] bytes() {
            return buf.toByteArray();
        }
    }

    /** A Place record: position, bounds and its key/value attributes. */
    static final class Place {
        int category = 1;
        int lat;
        int lon;
        int packedX;
        int packedY;
        int left = Integer.MIN_VALUE;
        int top = Integer.MIN_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        final Map<String, String> attrs = new LinkedHashMap<>();

        static Place read(DataInputStream in) throws IOException {
            Place p = new Place();
            in.readByte();
            p.category = in.readByte();
            p.lat = in.readInt();
            p.lon = in.readInt();
            p.packedX = in.readInt();
            p.packedY = in.readInt();
            p.left = in.readInt();
            p.top = in.readInt();
            p.right = in.readInt();
            p.bottom = in.readInt();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                p.attrs.put(in.readUTF(), in.readUTF());
            }
            return p;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeByte(10);
            out.writeByte(category);
            out.writeInt(lat);
            out.writeInt(lon);
            out.writeInt(packedX);
            out.writeInt(packedY);
            out.writeInt(left);
            out.writeInt(top);
            out.writeInt(right);
            out.writeInt(bottom);
            out.writeInt(attrs.size());
            for (Map.Entry<String, String> e : attrs.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue());
            }
        }

        Place copy() {
            Place p = new Place();
            p.category = category;
            p.lat = lat;
            p.lon = lon;
            p.packedX = packedX;
            p.packedY = packedY;
            p.left = left;
            p.top = top;
            p.right = right;
            p.bottom = bottom;
            p.attrs.putAll(attrs);
            return p;
        }
    }

    /** The named request of type 29: string values, binaries and string arrays. */
    static final class Params {
        String name = "";
        final Map<String, String> values = new LinkedHashMap<>();
        final Map<String, byte[]> binaries = new LinkedHashMap<>();
        final Map<String, String[]> arrays = new LinkedHashMap<>();

        static Params read(DataInputStream in) throws IOException {
            Params p = new Params();
            p.name = in.readUTF();
            in.readByte();
            p.readSections(in);
            return p;
        }

        private void readSections(DataInputStream in) throws IOException {
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                values.put(in.readUTF(), in.readUTF());
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                String k = in.readUTF();
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                binaries.put(k, b);
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                String k = in.readUTF();
                String[] a = new String[in.readInt()];
                for (int j = 0; j < a.length; j++) {
                    a[j] = in.readUTF();
                }
                arrays.put(k, a);
            }
        }

        /** The reply layout (inca.app.parking.ParsedResponse): the three sections, no name. */
        byte[] replyBytes() throws IOException {
            Body b = new Body();
            b.out.writeShort(values.size());
            for (Map.Entry<String, String> e : values.entrySet()) {
                b.out.writeUTF(e.getKey());
                b.out.writeUTF(e.getValue());
            }
            b.out.writeShort(binaries.size());
            for (Map.Entry<String, byte[]> e : binaries.entrySet()) {
                b.out.writeUTF(e.getKey());
                b.out.writeInt(e.getValue().length);
                b.out.write(e.getValue());
            }
            b.out.writeShort(arrays.size());
            for (Map.Entry<String, String[]> e : arrays.entrySet()) {
                b.out.writeUTF(e.getKey());
                b.out.writeInt(e.getValue().length);
                for (String s : e.getValue()) {
                    b.out.writeUTF(s);
                }
            }
            return b.bytes();
        }

        String get(String key, String fallback) {
            String v = values.get(key);
            return v == null ? fallback : v;
        }
    }
}
