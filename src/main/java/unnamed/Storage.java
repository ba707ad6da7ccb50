package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Numbered slots kept as records of one store: 1 the sound setting, 2 the saved game, 3 the map
 * positions. The store is the game's own, apart from the one SmsPayScreen keeps purchases in.
 */
public final class Storage {
    private static final String STORE = "game_save";

    public static boolean exists(final int slot) {
        try {
            final RecordStore store = RecordStore.openRecordStore(STORE, false);
            try {
                // Record ids start at 1. An id not yet given, or an empty placeholder, counts as
                // no save, and a missing store also gives false.
                return slot < store.getNextRecordID() && store.getRecordSize(slot) > 0;
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Writes the slot, first adding empty records up to it so that record ids match slot numbers.
     */
    public static void save(final int slot, final byte[] data) throws IOException {
        try {
            final RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                // Pads with empty records so setRecord finds the id: in a new store, slot 2 adds
                // ids 1 and 2, then writes 2.
                while (store.getNextRecordID() <= slot) {
                    store.addRecord(new byte[0], 0, 0);
                }
                store.setRecord(slot, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // Store failures reach callers as IOException only.
            throw new IOException(e.toString());
        }
    }

    public static byte[] load(final int slot) throws IOException {
        try {
            final RecordStore store = RecordStore.openRecordStore(STORE, false);
            try {
                // An empty placeholder gives null, and an id not yet added throws, which is
                // rethrown as IOException.
                return store.getRecord(slot);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }
}
