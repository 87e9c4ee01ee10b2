/*
 * Loads the 56 UI strings for one language from a class resource into the shared static table
 * strings, which getString reads by index. A load must come before any lookup. A failed or short
 * load leaves the later slots holding whatever they held before.
 */
import java.io.DataInputStream;
import java.io.InputStream;

final class LocalizedText {
    public static String[] languageNames  = { "ENGLISH", "FRANCAISE", "ITALIAN", "GERMAN", "SPANISH", "CZECH" };
    public static String[] resourceFiles  = { "English_utf.txt", "French_utf.txt", "Italian_utf.txt", "German_utf.txt", "Spanish_utf.txt", "Czech_utf.txt" };
    public static String   strings[]      = new String[56];

    // Loads all localized UI strings for the selected language.
    public final void loadLanguage(int languageIndex) {
        if (languageIndex >= resourceFiles.length) {
            languageIndex = 0;
        }

        String filename = resourceFiles[languageIndex];

        InputStream stream = getClass().getResourceAsStream(filename);
        try {
            DataInputStream dataInput = new DataInputStream(stream);

            // Each readUTF reads a two-byte length and then modified UTF-8 text. A file with fewer
            // than 56 strings throws EOFException, which the catch below prints.
            for (int index = 0; index < 56; index++) {
                strings[index] = dataInput.readUTF();
            }

            System.gc();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("Error loading language: ").append(exception.toString()).toString());
        } finally {
            // A short file is closed too.
            try {
                stream.close();
            } catch (Exception exception) {
            }
            System.gc();
        }
    }

    // Returns a localized string by index, or "null" if missing.
    public static final String getString(int stringId) {
        // stringId must be in 0..55; any other value throws ArrayIndexOutOfBoundsException.
        if (strings[stringId] == null) {
            return "null";
        }

        return strings[stringId];
    }
}
