/*
 * Serves strings from one packed byte array. load reads the entry count from bytes 4-7 and fixes
 * where the offset table and the string data begin. getString looks an ID up in that table and
 * decodes the entry with TextUtil.decodeUtf8. Until load runs, count stays 0, so every ID yields
 * the out-of-range text.
 */
package app.map.util;

import java.util.Hashtable;

/**
 * 与えられた文字列 ID を対応する文字列のレコードにマッピングします。
 */
public final class StringPool
{
    private static byte[] data;

    private static int count = 0;

    private static int offset = 0;

    private static int base = 0;

    static
    {
        new Hashtable();
    }

    public static final void load(byte[] s)
    {
        data = s;
        // The count is big-endian. The table of 4-byte offsets starts at byte 8 and the string
        // data follows it, so with 3 entries base is 8 + 12 = 20.
        count = (data[4] & 0xFF) << 24;
        count |= (data[5] & 0xFF) << 16;
        count |= (data[6] & 0xFF) << 8;
        count |= (data[7] & 0xFF);
        offset = 8;
        base = 8 + (count << 2);
    }

    public static final String getString(int cid)
    {
        char[] ret;
        int i = cid;
        int cnt = count;
        byte[] data = StringPool.data;

        if (i < 0 || i >= cnt)
        {
            ret = ("** " + i + " out of range").toCharArray();
        }
        else
        {
            // Each table slot is a big-endian offset relative to base, and a negative one is
            // reported as bad UTF.
            int position = offset + (i << 2);
            int p = 0;
            int ch = (data[position++] & 0xFF) << 24;

            ch |= (data[position++] & 0xFF) << 16;
            ch |= (data[position++] & 0xFF) << 8;
            ch |= (data[position] & 0xFF);
            p = ch;

            if (p < 0)
            {
                ret = ("** " + i + " bad UTF").toCharArray();
            }
            else
            {
                ret = TextUtil.decodeUtf8(data, p + base, 0, true);

                if (ret == null)
                {
                    ret = ("** " + i + " bad UTF").toCharArray();
                }
            }
        }

        return new String(ret);
    }

    public static final String getStringReplaced(int cid, String search, String rep)
    {
        return replaceAll(getString(cid), search, rep);
    }

    public static final String replace(String container, String search, String rep)
    {
        return replaceAll(container, search, rep);
    }

    /**
     * Each pass replaces the first match and rescans from the start, so replacing "%s" with "X" in
     * "a%sb%s" gives "aXbX". Any null argument returns the container unchanged.
     */
    private static String replaceAll(String container, String search, String rep)
    {
        if (container != null && search != null && rep != null)
        {
            int idx = container.indexOf(search);

            while (idx >= 0)
            {
                String p1 = container.substring(0, idx);
                String p2 = container.substring(idx + search.length());

                container = p1 + rep + p2;
                idx = container.indexOf(search);
            }
        }

        return container;
    }
}
