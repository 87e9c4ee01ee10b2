package pngmgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the pngmgr image library, which no registry serves: loads a PNG resource, decodes
 * it into a slot, gives the picture and its left-to-right mirror, and drops it.
 */
public final class PngLoader {

    private byte[] data;
    private final Image[] images = new Image[1];

    public void load(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream("/" + name + ".png");
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        data = out.toByteArray();
    }

    public void decode(int slot) {
        images[slot] = Image.createImage(data, 0, data.length);
        data = null;
    }

    public Image getImage(int slot) {
        return images[slot];
    }

    public Image getMirroredImage(int slot) {
        Image image = images[slot];
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
    }

    public void release(int slot) {
        images[slot] = null;
    }
}
