/*
 * Implements image tile behaviours, each wrapped by FileSystemTiles.guarded. Each behaviour loads
 * its input with read, which converts it to ARGB, and then changes pixels with mapPixels, convolve
 * or Java2D drawing. write encodes the result in the format named by the target's extension and
 * publishes the path as a FILE on the "image" output. Parameters pass through fraction, color and
 * mode; targets come from FileSystemTiles.target with a suffix, except combine, which takes its
 * path from the "target" input.
 */
package de.elroren.dhub2;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntUnaryOperator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Behaviours of the tiles TileRegistry registers in its registerImageTiles. Each reads the source
 * image and writes the result to "target", else to a file beside the source. A NUMBER for a rate,
 * scale, tolerance or opacity is a percentage, a DECIMAL a factor (50 and 0.5 mean the same).
 */
final class ImageTiles {
    private ImageTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
        nodes.put("image.compress", FileSystemTiles.guarded(ImageTiles::compress));
        nodes.put("image.resize", FileSystemTiles.guarded(ImageTiles::resize));
        nodes.put("image.color-extract", FileSystemTiles.guarded(context -> colorMatch(context, true)));
        nodes.put("image.color-remove", FileSystemTiles.guarded(context -> colorMatch(context, false)));
        nodes.put("image.filter", FileSystemTiles.guarded(ImageTiles::filter));
        nodes.put("image.effect", FileSystemTiles.guarded(ImageTiles::effect));
        nodes.put("image.channel", FileSystemTiles.guarded(ImageTiles::channel));
        nodes.put("image.invert", FileSystemTiles.guarded(context -> {
            BufferedImage image = read(context, "source");
            // XOR flips the RGB bits and leaves alpha untouched, so 0xFF102030 becomes 0xFFEFDFCF.
            mapPixels(image, argb -> argb ^ 0x00FFFFFF);
            write(context, image, FileSystemTiles.target(context, source(context), "inverted", null), null);
        }));
        nodes.put("image.combine", FileSystemTiles.guarded(ImageTiles::combine));
    }

    /**
     * Re-encodes with a quality of 100 - rate percent (JPEG beside the source by default).
     */
    private static void compress(ExecutionContext context) throws IOException {
        BufferedImage image = read(context, "source");
        // A NUMBER rate of 30 gives a fraction of 0.3 and a quality of 0.7; the result is clamped
        // to 0..1, and the default rate 0 gives a quality of 1.
        float quality = (float) Math.min(1, Math.max(0, 1 - fraction(context, "rate", 0)));
        write(context, image, FileSystemTiles.target(context, source(context), "compressed", "jpg"), quality);
    }

    private static void resize(ExecutionContext context) throws IOException {
        BufferedImage image = read(context, "source");
        double scale = fraction(context, "scale", 1);
        // For example, 800x600 at NUMBER 50 (0.5) becomes 400x300; each side is at least 1 px,
        // even for a tiny or negative scale.
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        // The ARGB canvas keeps transparency, and bilinear interpolation smooths the scaling.
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = resized.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        write(context, resized, FileSystemTiles.target(context, source(context), "resized", null), null);
    }

    /**
     * A pixel matches when its hue lies within the tolerance (a share of the colour circle) of the
     * colour's hue; grey pixels match only a grey colour. Extract keeps the matches, remove clears them.
     */
    private static void colorMatch(ExecutionContext context, boolean keep) throws IOException {
        BufferedImage image = read(context, "source");
        float[] wanted = hsb(color(context, "color"));
        double tolerance = fraction(context, "tolerance", 0);
        mapPixels(image, argb -> {
            float[] pixel = hsb(argb);
            // A pixel counts as grey when its saturation is under 0.05, where hue carries no
            // meaning.
            boolean grey = pixel[1] < 0.05f;
            double distance = Math.abs(pixel[0] - wanted[0]);
            // The < binds before the ==, so the first test asks whether pixel and colour are both
            // grey or both coloured. Hue distance wraps around the circle: hues 0.95 and 0.05 give
            // min(0.9, 0.1) = 0.1, which matches at a NUMBER tolerance of 20 (0.2, half of it
            // 0.1).
            boolean match = grey == wanted[1] < 0.05f && (grey || Math.min(distance, 1 - distance) <= tolerance / 2);
            // Pixels that are dropped become 0, which is fully transparent black.
            return match == keep ? argb : 0;
        });
        // The forced PNG keeps the cleared pixels transparent.
        write(context, image, FileSystemTiles.target(context, source(context), keep ? "extracted" : "removed", "png"), null);
    }

    /**
     * Modes: grayscale, sepia, blur, sharpen.
     */
    private static void filter(ExecutionContext context) throws IOException {
        BufferedImage image = read(context, "source");
        String mode = mode(context);
        // A blank mode becomes "" and reaches the default branch, which throws.
        switch (mode) {
            case "grayscale", "greyscale" -> mapPixels(image, argb -> {
                int grey = luminance(argb);
                return (argb & 0xFF000000) | grey << 16 | grey << 8 | grey;
            });
            case "sepia" -> mapPixels(image, argb -> {
                // Each sum can pass 255 (white gives about 344 for red), hence clamp.
                int r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
                return (argb & 0xFF000000) | clamp(0.393 * r + 0.769 * g + 0.189 * b) << 16
                        | clamp(0.349 * r + 0.686 * g + 0.168 * b) << 8 | clamp(0.272 * r + 0.534 * g + 0.131 * b);
            });
            // A box blur: each colour becomes the average of its 3x3 neighbourhood.
            case "blur" -> convolve(image, new float[] {1 / 9f, 1 / 9f, 1 / 9f, 1 / 9f, 1 / 9f, 1 / 9f, 1 / 9f, 1 / 9f, 1 / 9f});
            // The weights sum to 1, so flat areas keep their colour while edges gain contrast.
            case "sharpen" -> convolve(image, new float[] {0, -1, 0, -1, 5, -1, 0, -1, 0});
            default -> throw new IllegalArgumentException("Unknown filter mode: " + mode);
        }
        write(context, image, FileSystemTiles.target(context, source(context), mode, null), null);
    }

    /**
     * Modes: emboss, edge, posterize, pixelate.
     */
    private static void effect(ExecutionContext context) throws IOException {
        BufferedImage image = read(context, "source");
        String mode = mode(context);
        switch (mode) {
            // The emboss weights sum to 1; the edge weights below sum to 0, so flat areas turn
            // black.
            case "emboss" -> convolve(image, new float[] {-2, -1, 0, -1, 1, 1, 0, 1, 2});
            case "edge" -> convolve(image, new float[] {-1, -1, -1, -1, 8, -1, -1, -1, -1});
            // Keeps the top two bits of each colour, giving four levels per channel (0x7F becomes
            // 0x40); alpha is kept whole.
            case "posterize" -> mapPixels(image, argb -> argb & 0xFFC0C0C0);
            case "pixelate" -> {
                // The block is 1/32 of the shorter side, at least 2 px; 640x480 gives 15.
                int block = Math.max(2, Math.min(image.getWidth(), image.getHeight()) / 32);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        // The block's top-left pixel maps to itself and is visited first, so
                        // copying in place reads an unchanged value.
                        image.setRGB(x, y, image.getRGB(x - x % block, y - y % block));
                    }
                }
            }
            default -> throw new IllegalArgumentException("Unknown effect mode: " + mode);
        }
        write(context, image, FileSystemTiles.target(context, source(context), mode, null), null);
    }

    /**
     * Keeps the channels the colour holds: #FF0000 keeps red, #00FF00 green, #0000FF blue.
     */
    private static void channel(ExecutionContext context) throws IOException {
        BufferedImage image = read(context, "source");
        // Alpha is forced on so transparency survives. Partial values also mask bits: #800000
        // keeps only the top bit of red.
        int mask = color(context, "channel") | 0xFF000000;
        mapPixels(image, argb -> argb & mask);
        write(context, image, FileSystemTiles.target(context, source(context), "channel", null), null);
    }

    private static void combine(ExecutionContext context) throws IOException {
        BufferedImage base = read(context, "base");
        BufferedImage overlay = read(context, "overlay");
        // Opacity defaults to 1 and is clamped; the overlay is drawn unscaled at the origin, onto
        // the base image in place.
        float opacity = (float) Math.min(1, Math.max(0, fraction(context, "opacity", 1)));
        Graphics2D graphics = base.createGraphics();
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        graphics.drawImage(overlay, 0, 0, null);
        graphics.dispose();
        write(context, base, FileSystemTiles.path(context, "target"), null);
    }

    private static Path source(ExecutionContext context) {
        return FileSystemTiles.path(context, "source");
    }

    /**
     * Reads the image as ARGB, so every tile can draw and set pixels alike.
     */
    private static BufferedImage read(ExecutionContext context, String port) throws IOException {
        Path file = FileSystemTiles.existing(context, port);
        BufferedImage image = ImageIO.read(file.toFile());
        // ImageIO.read returns null when no reader accepts the file.
        if (image == null) {
            throw new IOException("Not a readable image: " + file);
        }
        // Drawing onto a TYPE_INT_ARGB copy gives every behaviour the same pixel layout for getRGB
        // and setRGB.
        BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = argb.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        return argb;
    }

    /**
     * Writes in the format of the target's extension (JPEG and BMP on white, without alpha) with an
     * optional quality, and hands the file on.
     */
    private static void write(ExecutionContext context, BufferedImage image, Path target, Float quality) throws IOException {
        String name = target.getFileName().toString();
        // The text after the last dot is the format, so "photo.JPG" gives "jpg"; a name without a
        // dot is used whole.
        String format = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        BufferedImage output = image;
        // These formats are written without alpha, so transparent areas are drawn onto white.
        if (format.equals("jpg") || format.equals("jpeg") || format.equals("bmp")) {
            output = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = output.createGraphics();
            graphics.drawImage(image, 0, 0, Color.WHITE, null);
            graphics.dispose();
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(format);
        if (!writers.hasNext()) {
            throw new IllegalArgumentException("No image writer for ." + format);
        }
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (quality != null && param.canWriteCompressed()) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Explicit mode needs a compression type, so the first offered type is used when none
            // is set.
            if (param.getCompressionType() == null) {
                param.setCompressionType(param.getCompressionTypes()[0]);
            }
            param.setCompressionQuality(quality);
        }
        // A bare file name has no parent, so no directory is created.
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        // The file-based stream writes into an existing file without truncating it, so deleting
        // first keeps a shorter image from leaving old bytes behind.
        Files.deleteIfExists(target);
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(target.toFile())) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(output, null, null), param);
        } finally {
            writer.dispose();
        }
        // The path is published only after the write succeeds.
        FileSystemTiles.output(context, "image", ValueType.FILE, target.toString());
    }

    private static void mapPixels(BufferedImage image, IntUnaryOperator operator) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, operator.applyAsInt(image.getRGB(x, y)));
            }
        }
    }

    /**
     * Convolves the colour bands only; each pixel keeps its alpha.
     */
    private static void convolve(BufferedImage image, float[] kernel) {
        // The colours are copied into an RGB image so ConvolveOp leaves alpha out; EDGE_NO_OP
        // keeps the border pixels' colours unchanged.
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        rgb.setRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
        BufferedImage filtered = new ConvolveOp(new Kernel(3, 3, kernel), ConvolveOp.EDGE_NO_OP, null).filter(rgb, null);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The original alpha is recombined with the filtered colour bits.
                image.setRGB(x, y, image.getRGB(x, y) & 0xFF000000 | filtered.getRGB(x, y) & 0x00FFFFFF);
            }
        }
    }

    /**
     * A NUMBER as a percentage, any other number as a factor.
     */
    private static double fraction(ExecutionContext context, String port, double fallback) {
        Double value = FileSystemTiles.number(context, port);
        if (value == null) {
            return fallback;
        }
        // NUMBER 50 and DECIMAL 0.5 both give 0.5; a missing value gives the fallback.
        return context.getInput(port).getType() == ValueType.NUMBER ? value / 100 : value;
    }

    /**
     * "#RRGGBB" or "#RRGGBBAA" as an RGB int (alpha dropped).
     */
    private static int color(ExecutionContext context, String port) {
        String text = FileSystemTiles.text(context, port);
        // The leading # and the trailing alpha pair are optional.
        if (text == null || !text.matches("#?[0-9a-fA-F]{6}([0-9a-fA-F]{2})?")) {
            throw new IllegalArgumentException("Not a colour: " + text);
        }
        String hex = text.startsWith("#") ? text.substring(1) : text;
        // Only the first six hex digits are parsed, so "#FF8000CC" gives 0xFF8000.
        return Integer.parseInt(hex.substring(0, 6), 16);
    }

    private static String mode(ExecutionContext context) {
        String mode = FileSystemTiles.text(context, "mode");
        return mode == null ? "" : mode.toLowerCase(Locale.ROOT);
    }

    private static float[] hsb(int rgb) {
        // Hue, saturation and brightness, each in 0..1.
        return Color.RGBtoHSB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, null);
    }

    private static int luminance(int argb) {
        return clamp(0.299 * (argb >> 16 & 0xFF) + 0.587 * (argb >> 8 & 0xFF) + 0.114 * (argb & 0xFF));
    }

    private static int clamp(double value) {
        // Rounds first, then clamps to a colour byte in 0..255.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
