/*
 * Reads a resource bundle through ResourceReader, customising how images, fonts, string arrays and
 * themed tables are built. Image names are lowercased before loading, fonts come from BitmapFont
 * specs, and string arrays become ButtonSkin items. readTable decodes one binary table into a
 * Hashtable. It keys each value by a name that resolveName composes from two string lists, and
 * reads the value in the type that readValue selects from the same attribute id. load drives the
 * whole read, closes the stream, and returns null after any runtime or I/O failure.
 */
package app.screen;

import app.core.BaseFont;
import app.core.BaseImage;
import app.core.resource.ResourceReader;
import app.core.resource.Alignment;
import app.map.util.ImageLoader;
import app.map.util.LineBreaker;
import app.font.BitmapFont;
import app.ui.skin.ButtonSkin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceLoader extends ResourceReader {

    @Override
	public final BaseImage lookupFont(String nameId) {
        return (nameId.length() == 0) ? (null) : ImageLoader.loadImage(nameId.toLowerCase(), false);
    }
    
    @Override
	public final BaseFont parseStyle(String spec) {
        return BitmapFont.createFont(spec);
    }
    
    @Override
	protected final Object readStringArray(DataInputStream reader) throws IOException {
        return new ButtonSkin((String[]) super.readStringArray(reader));
    }

    /**
     * Every path closes the source; a failed read prints the trace and yields null rather than a
     * partial loader.
     */
    public static ResourceLoader load(InputStream source, Class escapeMap) {
        try {
        	ResourceLoader r = new ResourceLoader();
        	r.readResources(source);
            source.close();
            return r;
        } catch (RuntimeException e) {
            e.printStackTrace();
            closeQuietly(source);
            return null;
        } catch (IOException e) {
        	e.printStackTrace();
        	closeQuietly(source);
        	return null;
        }
    }

    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
    
	public final Hashtable getTable(String tableName) {
		Hashtable ret = (Hashtable) resources.get(tableName);
		System.out.println(tableName + " " + ret.size());
		return ret;
    }
	
    /**
     * Layout: a byte count of attribute names, then a short count of (short index, UTF) pairs, so
     * table names may arrive out of order. A short item count follows, then per item a short table
     * id, a byte attribute id and a boolean flag, and finally the value. The two seeded keys can
     * be overwritten by items of the same name.
     */
    protected final Hashtable readTable(String tableName, boolean typeSelect) throws IOException {
        Hashtable tbl = new Hashtable();
        tbl.put("name", tableName);
        tbl.put("uninitialized", Boolean.TRUE);
        
        String[] style = new String[input.readByte()];
        for (int a = 0; a < style.length; a++)
        	style[a] = input.readUTF();
        
        String tableNames[] = new String[input.readShort()];
        for (int a = 0; a < tableNames.length; a++)
        	tableNames[input.readShort()] = input.readUTF();
        
        short itemCount = input.readShort();
        for (int a = 0; a < itemCount; a++) {
            short tableNameId = input.readShort();
            byte nameId = input.readByte();
            boolean paramOnly = input.readBoolean();
            // A table id of -1 starts a group: one value shared by count names. The group counts
            // as count items. With itemCount 5 and a group of 3 first, a jumps to 2 and then 3,
            // leaving two single items.
            if (tableNameId == -1) {
                short count = input.readShort();
                a += count - 1;
                String[] tableNames2 = new String[count];
                for (int b = 0; b < count; b++)
                	tableNames2[b] = resolveName(style, tableNames, input.readShort(), nameId, paramOnly);
                
                // typeSelect is passed as readValue's paramOnly, while the item's own flag only
                // shapes the key.
                Object value = readValue(typeSelect, nameId);
                for (int c = 0; c < tableNames2.length; c ++)
                	tbl.put(tableNames2[c], value);

                continue;
            }
            
            String tableName1 = resolveName(style, tableNames, tableNameId, nameId, paramOnly);
            Object value = readValue(typeSelect, nameId);
            tbl.put(tableName1, value);
        }

        return tbl;
    }

    /**
     * nameId indexes the attribute names, so one id picks both the key suffix and the value type.
     * Table id 0 yields the bare attribute name, and ids 8 to 12 yield the bare table name.
     * Otherwise, for example, table "Title", attribute "font" and a set flag give
     * "Title.sel#font".
     */
    private static String resolveName(String style[], String tableNames[], short tableNameId, byte nameId, boolean paramOnly) {
        if (tableNameId == 0)
            return style[nameId];
            
        if (8 <= nameId && nameId <= 12)
            return tableNames[tableNameId];
            
        return new StringBuffer().append(tableNames[tableNameId]).append(paramOnly ? ".sel#" : ".").append(style[nameId]).toString();
    }

    private Object readValue(boolean paramOnly, byte nameId) throws IOException {
        switch (nameId) {
            case 0: // '\0'
            {
                int rgb = input.readInt();
                // Colours are stored as hex strings, so 255 becomes "ff".
                return Integer.toHexString(rgb - 0);
            }

            case 1: // '\001'
            case 18: // '\022'
            case 19: // '\023'
                return Integer.toHexString(input.readInt());

            case 5: // '\005'
            {
                BaseFont font;
                // A named font resolves against fonts already read into resources. When none is
                // found, its name is stored instead.
                if (input.readBoolean()) {
                    String fontName = input.readUTF();
                    if ((font = (BaseFont) resources.get(fontName)) == null)
                        return fontName;
                } else {
                    font = BaseFont.createSystemFont(input.readByte(), input.readByte(), input.readByte());
                }
                return font;
            }

            case 6: // '\006'
            {
                // Only the format with revision and version both 0 reads inline styles. Selected,
                // pressed and disabled variants are read only when typeSelect is true, and the
                // last two only for ButtonSkin items.
                if (revision == 0 && version == 0) {
                    Alignment styleItem = (Alignment) readStyle(input, paramOnly);
                    if (paramOnly) {
                        if (input.readBoolean())
                            styleItem.setSelectedVariant((Alignment) readStyle(input, true));
                        if (input.readBoolean() && styleItem instanceof ButtonSkin)
                            ((ButtonSkin) styleItem).setPressedVariant((Alignment) readStyle(input, true));
                        if (input.readBoolean() && styleItem instanceof ButtonSkin)
                            ((ButtonSkin) styleItem).setDisabledVariant((Alignment) readStyle(input, true));
                    }
                    return styleItem;
                }
                int styleType = input.readByte() & 0xff;
                return readStyleOfType(input, styleType);
            }

            case 7: // '\007'
            {
                String nameId2 = input.readUTF();
                BaseImage image = lookupFont(nameId2);
                // When no image is found, the name itself is stored, so callers may get a String
                // or a BaseImage.
                return (image == null) ? ((Object) (nameId2)) : ((Object) (image));
            }

            case 9: // '\t'
            case 11: // '\013'
                return new Integer(input.readInt());

            case 13: // '\r'
            case 14: // '\016'
                return new Byte(input.readByte());

            case 16: // '\020'
                return input.readBoolean() ? ((Object) ("true")) : ((Object) ("false"));

            case 3: // '\003'
            case 4: // '\004'
            case 17: // '\021'
            case 20: // '\024'
                return input.readUTF();

            case 10: // '\n'
            {
                int ia[];
                // The array is prefixed by an int length, then that many ints.
                ia = new int[input.readInt()];
                for (int a = 0; a < ia.length; a++)
                    ia[a] = input.readInt();

                Object array = ((Object) (ia));
                return array;
            }

            case 8: // '\b'
                return new Boolean(input.readBoolean());

            case 2: // '\002'
                // Read as unsigned, so byte 0xC8 becomes "200".
                return new StringBuffer().append("").append(input.readByte() & 0xff).toString();

            case 15: // '\017'
            {
                Object values[];
                // Format versions below 2 store four numbers (two ints, two floats); later ones
                // add a third float.
                if (version < 2)
                    values = (new Object[] {
                        new Integer(input.readInt()), new Integer(input.readInt()), new Float(input.readFloat()), new Float(input.readFloat())
                    });
                else
                    values = (new Object[] {
                        new Integer(input.readInt()), new Integer(input.readInt()), new Float(input.readFloat()), new Float(input.readFloat()), new Float(input.readFloat())
                    });
                return values;
            }

            case 12: // '\f'
            {
                // The string is split on ";" into an array, one element per piece.
                LineBreaker bre = new LineBreaker(input.readUTF(), ";");
                String lines[] = new String[bre.countBreaks()];
                for (int l = 0; l < lines.length; l++)
                    lines[l] = bre.next();

                return lines;
            }
        }
        // An unknown attribute id aborts the read, and load then returns null.
        throw new IOException("TMResources - Parameter Id not found OR defined");
    }

    @Override
	public final Alignment createItem(String entry[]) {
        Alignment alignment = null;
        // Arrays of 9 or 13 names become a ButtonSkin with one image looked up per name. Other
        // lengths use the base item.
        if (entry.length == 9 || entry.length == 13) {
            BaseImage images[] = new BaseImage[entry.length];
            for (int i = 0; i < entry.length; i++)
                images[i] = lookupFont(entry[i]);

            alignment = new ButtonSkin(entry);
            ((ButtonSkin) alignment).images = images;
        } else {
            alignment = super.createItem(entry);
        }
        return alignment;
    }

    
}
