import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveManager {
    public boolean soundEnabled;
    public  byte   itemsFound;
    public  int    score;
    public static  int maxScore  = 999999;

    static  byte[] saveBuffer;
    SoundPlayer    sound;
    public boolean hasSave = false;

    public SaveManager() {
        this.sound  = new SoundPlayer();
        // 270 bytes: 5 header bytes, 4 score bytes, level, 256 flags, one unused byte, then
        // modified, round and stage.
        saveBuffer   = new byte[270];
    }

    // Resets a fresh new-game save layout.
    final void newGame() {
        clearState();

        // New games always start at tile (1, 29) with both life values at 40.
        saveBuffer[1] = 1;   // spawn X
        saveBuffer[2] = 29;  // spawn Y
        saveBuffer[3] = 40;
        saveBuffer[4] = 40;

        writeRecord("saveData", saveBuffer, saveBuffer.length);
        GameEngine.instance.spawnX = 1;
        GameEngine.instance.spawnY = 29;
        // Life comes from byte 4, the same slot loadGame later reads as life.
        GameEngine.instance.player.setLife(saveBuffer[4]);
    }

    // Clears the active save runtime state buffer.
    final void clearState() {
        // Zeroing all 270 bytes keeps a later save from carrying flags over from the previous run.
        for (int index = 0; index < 270; index++) {
            saveBuffer[index] = 0;
        }

        GameEngine.instance.stageRound      = 0;
        GameEngine.instance.roundNumber = 0;
        GameEngine.instance.stage       = 0;
        this.score                      = 0;

        GameEngine.instance.script.busy    = false;
        GameEngine.instance.script.changed = false;
        GameEngine.instance.script.state   = 0;
        // Phase 7 is the starting phase of a new run.
        GameEngine.instance.script.phase   = 7;
    }

    // Reads a little-endian int from the save buffer.
    public final int readInt(byte[] buffer, int offset) {
        // Bytes 0x01,0x00,0x00,0x00 read back as 1; the top byte's sign is kept through the shift
        // into bit 31.
        return  buffer[offset]               & 0xFF
             | (buffer[offset + 1] & 0xFF) << 8
             | (buffer[offset + 2] & 0xFF) << 16
             | (buffer[offset + 3] & 0xFF) << 24;
    }

    // Writes a little-endian int into the save buffer.
    public final int writeInt(byte[] buffer, int offset, int value) {
        // Returns the byte count so callers can advance their write index with it.
        buffer[offset + 3] = (byte)(value >>> 24);
        buffer[offset + 2] = (byte)(value >>   16);
        buffer[offset + 1] = (byte)(value >>   8);
        buffer[offset]     = (byte)(value);
        return 4;
    }

    // Reads the last record from a persistent record store.
    protected final byte[] readRecord(String recordName) {
        byte[]          data   = null;
        RecordStore     store;

        try {
            store      = RecordStore.openRecordStore(recordName, false);
            // Reads the newest record ID; if that record was deleted, getRecord throws and null is
            // returned, with the store closed all the same.
            int lastId = store.getNextRecordID() - 1;
            try {
                data   = store.getRecord(lastId);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception exception) {}

        return data;
    }

    // Rewrites a persistent record with the provided data.
    protected final boolean writeRecord(String recordName, byte[] data, int length) {
        RecordStore store;

        try {
            // The store is deleted and recreated rather than updated, so it only ever holds one
            // record.
            store = RecordStore.openRecordStore(recordName, true);
            if (store.getNumRecords() > 0) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(recordName);
                store = RecordStore.openRecordStore(recordName, true);
            }

            try {
                store.addRecord(data, 0, length);
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (RecordStoreException exception) {
            return false;
        }
    }

    // Deletes a persistent record store by name.
    protected final void deleteRecord(String recordName) {
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception exception) {}
    }

    final void saveScore(byte[] data) {
        writeRecord("totalScore", data, data.length);
    }

    final byte[] loadScore() {
        return readRecord("totalScore");
    }

    // Persists the current option flags.
    final void saveOptions() {
        byte[] data = new byte[2];

        if (this.soundEnabled) {
            data[0] = 1;
        } else {
            data[0] = 0;
        }

        data[1] = GameEngine.instance.player.uFlag;
        writeRecord("option", data, data.length);
    }

    // Restores saved option flags from persistent storage.
    final void loadOptions() {
        byte[] data = null;

        data = readRecord("option");
        // Missing or short option data defaults to sound on and writes those defaults back.
        if ((data == null) || data.length <= 1) {
            this.soundEnabled = true;
            GameEngine.instance.player.uFlag = 0;
            saveOptions();
        } else {
            if (data[0] == 0) {
                this.soundEnabled = false;
            } else {
                this.soundEnabled = true;
            }

            GameEngine.instance.player.uFlag = data[1];
        }
    }

    // Saves the current run state into the shared save buffer.
    final void saveGame(int stageRound, int x, int y) {
        int index = 0;

        // Offset, x and y are stored as single bytes, so values outside -128..127 wrap.
        saveBuffer[index++] = (byte) stageRound;
        saveBuffer[index++] = (byte) x;
        saveBuffer[index++] = (byte) y;
        saveBuffer[index++] = GameEngine.instance.player.maxLife;
        saveBuffer[index++] = GameEngine.instance.player.life;

        index += writeInt(saveBuffer, index, this.score);
        saveBuffer[index++] = this.itemsFound;

        // Flags start at byte 10, just after the level byte.
        for (short i = 0; i < 256; i++) {
            if (GameEngine.instance.script.getFlag(i)) {
                saveBuffer[index + i] = 1;
            } else {
                saveBuffer[index + i] = 0;
            }
        }

        // flags occupy bytes 10..265; byte 266 stays unused
        index += 257;
        // Byte 266 marks the save as modified; round and stage follow at 267 and 268, and byte 269
        // stays unused.
        saveBuffer[index++] = 1;

        this.hasSave = true;

        saveBuffer[index++] = GameEngine.instance.roundNumber;
        saveBuffer[index++] = GameEngine.instance.stage;

        writeRecord("saveData", saveBuffer, saveBuffer.length);
    }

    // Restores the current run state from the shared save buffer.
    final void loadGame() {
        int index = 0;

        // A record of any length other than 270 is ignored, and the values in memory are read
        // instead.
        if (readRecord("saveData") != null && readRecord("saveData").length == 270) {
            saveBuffer = readRecord("saveData");
        }

        GameEngine.instance.stageRound  = saveBuffer[index++];
        GameEngine.instance.spawnX  = saveBuffer[index++];
        GameEngine.instance.spawnY  = saveBuffer[index++];
        GameEngine.instance.player.maxLife     = saveBuffer[index++];
        // Life is reset to the maximum before the stored current value is read.
        GameEngine.instance.player.setLife(GameEngine.instance.player.maxLife);
        GameEngine.instance.player.life = saveBuffer[index++];

        this.score                  = readInt(saveBuffer, index);
        index                      += 4;
        this.itemsFound                  = saveBuffer[index++];

        for (short i = 0; i < 256; i++) {
            if (saveBuffer[index + i] == 1) {
                GameEngine.instance.script.setFlag(i, true);
            } else {
                GameEngine.instance.script.setFlag(i, false);
            }
        }

        // flags occupy bytes 10..265; byte 266 stays unused
        index += 257;

        if (saveBuffer[index++] == 1) {
            this.hasSave = true;
        } else {
            this.hasSave = false;
        }

        GameEngine.instance.roundNumber = saveBuffer[index++];
        GameEngine.instance.stage       = saveBuffer[index++];
    }

    // Plays a sound effect when sound is enabled.
    public final void playSound(int soundId) {
        if (this.soundEnabled) {
            this.sound.play(soundId);
        }
    }

    // Stops the currently playing sound sample.
    public final void stopSound() {
        this.sound.stop();
    }

    // Adds score points up to the global maximum cap.
    final int addScore(int points) {
        int currentScore = this.score;
        int nextScore    = currentScore + points;

        // Scores are capped at 999999; a large negative sum could still wrap.
        if (nextScore >= maxScore) {
            this.score = maxScore;
        } else {
            this.score = nextScore;
        }

        return this.score;
    }
}
