/*
 * Builds a 40×20 PNG, left half red and right half white, runs it through resize at scale 50 and
 * then invert, and checks the size, name and pixel colours of the output file.
 */
package de.elroren.dhub2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageTilesTest {
    @TempDir
    Path dir;

    @Test
    void resizesAndInvertsAnImage() throws Exception {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 40; x++) {
                image.setRGB(x, y, x < 20 ? 0xFF0000 : 0xFFFFFF);
            }
        }
        Path source = dir.resolve("photo.png");
        ImageIO.write(image, "png", source.toFile());
        TileTestGraph run = new TileTestGraph();
        // Scale 50 halves both sides: 40×20 becomes 20×10.
        Tile resize = run.add("image.resize", "source", ValueType.FILE, source.toString(), "scale", ValueType.NUMBER, 50L);
        Tile invert = run.add("image.invert");
        run.link(resize, "image", invert, "source");
        run.run();

        // Each tile appends its suffix to the file name in the source folder: photo, then
        // photo_resized, then photo_resized_inverted.
        Path inverted = dir.resolve("photo_resized_inverted.png");
        assertEquals(inverted.toString(), run.value(invert, "image"));
        BufferedImage result = ImageIO.read(inverted.toFile());
        assertEquals(20, result.getWidth());
        assertEquals(10, result.getHeight());
        // After halving, x < 10 is the former red half, so x=3 inverts to cyan and x=16 inverts
        // from white to black; the mask drops the alpha byte.
        assertEquals(0x00FFFF, result.getRGB(3, 5) & 0xFFFFFF);
        assertEquals(0x000000, result.getRGB(16, 5) & 0xFFFFFF);
    }
}
