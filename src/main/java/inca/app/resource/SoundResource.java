/*
 * Loads the sound dictionary into HyphenData, keeps a play duration per sound entry and opens
 * sound data by entry index. load runs the inherited load, whose readData fills HyphenData and
 * marks every entry as stored, then reads durations from record 1 of the "timing" store. When that
 * fails, durations are computed from stored or bundled sound sizes, written back as ints and read
 * again. Sound streams come from the "sounds" record store opened at the end of load and fall back
 * to bundled files named by the dictionary.
 */
package inca.app.resource;

import app.map.util.ServerParams;
import app.map.util.HyphenData;

import app.core2.RecordStoreManager;
import app.core2.RecordStorage;
import app.core2.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SoundResource extends ResourceLoader {

public SoundResource(RecordStoreManager host) {
	super(host);
	name = "sounds";
	path = "/s/sound.bin";
	durations = null;
	loadedFlags = null;
}

public final int getDuration(int index) {

	int duration = 2000;
	// Out-of-range indices get the 2000 default; durations is set by load, so this needs load
	// first.
	if( index >= 0 && index < durations.length ) {
		duration = durations[index];
	}

	return duration;
}

public final InputStream openStream(String resourceName) {

	return ResourceManager.getInstance().openStream(name, resourceName);
}

public final boolean load() {

    boolean super_loaded = super.load();

    // load returns only the inherited result; duration failures are absorbed.
    boolean ok = loadDurations();
    if (!ok) {
		int[] durations = null;
		try {
			// Stored sounds give sizes from the record store; otherwise the bundled files are
			// measured.
			if (ResourceStore.hasData("sounds")) {
				durations = computeDurations();
			} else {
				durations = loadDurationsFallback();
			}

			RecordStorage store = host.openStore("timing", true);
			// Ensures record 1 exists so updateRecord can overwrite it.
			if (store.getNumRecords() <= 0) store.addRecord(null, 0, 0);

			// write durations
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			for (int i = 0; i < durations.length; i++) {
				dos.writeInt(durations[i]);
			}
			dos.close();
			byte[] buffer = bos.toByteArray();
			store.updateRecord(1, buffer, 0, buffer.length);

			store.close();

		} catch (Exception e) {}
	
		// Rereads what was just written; if that read fails, every entry falls back to 2000.
		loadDurations();
    }

	// isStoreOpen only checks this reference, which closeSoundStore does not clear.
	soundStore = ResourceStore.openRecordStore(name);

    return super_loaded;
}

public final InputStream openSoundStream(int index) {

	InputStream stream = null;

	// record id of the sound (after the 3 header records)
	int pos = index + 3 + 1;

	// sound stored in the record store
	if (loadedFlags[index]) {
		byte[] buffer = ResourceStore.readRecord(soundStore, pos);
		if (buffer != null) {
			stream = new ByteArrayInputStream(buffer);

		} else {
			// A missing record clears the flag, so later calls go straight to the bundled file.
			loadedFlags[index] = false;
		}
	}

	// fallback to internal data
	if (stream == null) {

		String soundName = HyphenData.getWord(index);
		stream = getClass().getResourceAsStream(soundName);
	}

	return stream;
}

private boolean loadDurations() {

    boolean success;

    int cnt = HyphenData.getEntryCount();
    durations = new int[cnt];
    try {
	RecordStorage store = host.openStore("timing", false);
	byte [] buffer = store.getRecord(1);
	store.close();

        ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
        DataInputStream dis = new DataInputStream(bis);

        // A record shorter than cnt ints throws, which sends every entry to the 2000 default.
        for (int i = 0; i < cnt; i++) {
                durations[i] = dis.readInt();
        }
        dis.close();

        success = true;

    } catch (Exception e) {

		for (int i = 0; i < durations.length; i++) {
			durations[i] = 2000;
		}

		success = false;
    }

    return success;
}

// methods (protected)
protected final void readData(DataInputStream dis) throws IOException {

	ByteArrayOutputStream out = new ByteArrayOutputStream();

	byte[] buffer = new byte[1024];
	int bytesRead;
	// Copies the whole stream in 1 KB chunks; a read of 0 or -1 ends the copy.
	while ((bytesRead = dis.read(buffer)) > 0) {
		out.write(buffer, 0, bytesRead);
	}
	out.close();

	// load the sound dictionary
	HyphenData.loadData(out.toByteArray());

	int cnt = HyphenData.getEntryCount();
	loadedFlags = new boolean[cnt];
	for (int i = 0; i < cnt; i++) {
		loadedFlags[i] = true;
	}
}

// methods (private)
private int[] computeDurations() {

	int[] durations = new int[HyphenData.getEntryCount()];
	try {
		RecordStorage store = host.openStore("sounds", false);

		for (int i = 0; i < durations.length; i++) {
			// Duration is size times paramCount plus retryCount, divided by 1000 in integer math:
			// 5000 bytes with paramCount 2 and retryCount 0 give 10. A failure leaves the
			// remaining entries at 0.
			durations[i] = (store.getRecordSize(i + 4) * ServerParams.paramCount + ServerParams.retryCount) / 1000;
		}
		store.close();

	} catch (Exception e) {}

	return durations;
}

private int[] loadDurationsFallback() {

    int[] durations = null;
    InputStream stream = null;
    try {
        // Reloads the dictionary from the bundled file, then measures each sound file with the
        // same formula; sounds with no file stay 0, and null is returned when the bundle is
        // missing.
        stream = getClass().getResourceAsStream("/s/sound.bin");
        if (stream != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = stream.read(buffer)) >= 0) {
                out.write(buffer, 0, bytesRead);
            }
            out.close();
            stream.close();

            // load the sound dictionary
            byte[] data = out.toByteArray();
            HyphenData.loadData(data);

            durations = new int[HyphenData.getEntryCount()];
            for (int i = 0; i < durations.length; i++) {
                // determine sound name
                String soundName = HyphenData.getWord(i);
                stream = getClass().getResourceAsStream(soundName);

                if (stream != null) {
		                out = new ByteArrayOutputStream();
		                while ((bytesRead = stream.read(buffer)) >= 0) {
		                    out.write(buffer, 0, bytesRead);
		                }
			              out.close();

			              data = out.toByteArray();
  	              durations[i] = (data.length * ServerParams.paramCount + ServerParams.retryCount) / 1000;

                    stream.close();
                }
            }
        }


    } catch (IOException e) {
    } finally {
        if (stream != null) {
            try { stream.close(); } catch (IOException e) {}
        }
    }

    return durations;
}

public final void closeSoundStore() {
	soundStore.close();
}

public final boolean isStoreOpen() {

	if( soundStore != null ) {
		return true;
	} else {
		return false;
	}
}

// data
private int[] durations;
private boolean[] loadedFlags;
private RecordStorage soundStore;
}
