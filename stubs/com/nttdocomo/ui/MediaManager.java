/*
 * Stand-in for the phone's platform (DoJa com.nttdocomo.ui), written from the game's calls:
 * media resources from bytes. Images are decoded with javax.imageio; a sound keeps its bytes
 * (the sound device here plays nothing).
 */
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

public class MediaManager {
    public static MediaImage getImage(byte[] data) {
        return new DecodedImage(data.clone());
    }

    public static MediaSound getSound(byte[] data) {
        return new Sound(data.clone());
    }

    private static class DecodedImage implements MediaImage {
        private final byte[] data;
        private Image image;

        DecodedImage(byte[] data) {
            this.data = data;
        }

        public void use() {
            BufferedImage decoded;
            try {
                decoded = ImageIO.read(new ByteArrayInputStream(data));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (decoded == null) {
                throw new IllegalArgumentException("not an image (" + data.length + " bytes)");
            }
            // Keep transparency (GIF/PNG) in an ARGB image.
            BufferedImage argb = new BufferedImage(decoded.getWidth(), decoded.getHeight(), BufferedImage.TYPE_INT_ARGB);
            argb.getGraphics().drawImage(decoded, 0, 0, null);
            image = new Image(argb);
        }

        public Image getImage() {
            if (image == null) {
                throw new IllegalStateException("image not in use");
            }
            return image;
        }
    }

    static class Sound implements MediaSound {
        final byte[] data;
        boolean inUse;

        Sound(byte[] data) {
            this.data = data;
        }

        /**
         * Only sets a flag and never reads the bytes, while the phone's use() readies the sound
         * for playing.
         */
        public void use() {
            inUse = true;
        }
    }
}
