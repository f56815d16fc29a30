import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes src/main/resources/csys/NAME.dat, encoded with MainCanvas.xorBytes (the inverse of the
 * xorChain every reader runs): each tools/csys/NAME.txt as UTF-8 text (a "\\uXXXX" escape stands
 * for that character), and for each "NAME WIDTH HEIGHT RRGGBB" line of tools/images.txt a blank
 * PNG of one flat colour. Run from the project root after mvn compile:
 * java -cp "target/classes:$(cat target/classpath.txt)" tools/EncodeResources.java
 */
public class EncodeResources {
    public static void main(String[] args) throws Exception {
        Path out = Paths.get("src/main/resources/csys");
        Files.createDirectories(out);
        try (var texts = Files.list(Paths.get("tools/csys"))) {
            for (Path file : (Iterable<Path>) texts::iterator) {
                String name = file.getFileName().toString().replace(".txt", "");
                write(out.resolve(name + ".dat"), unescape(Files.readString(file)).getBytes(StandardCharsets.UTF_8));
            }
        }
        List<String> images = Files.readAllLines(Paths.get("tools/images.txt"));
        for (String line : images) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 4 || f[0].startsWith("#")) {
                continue;
            }
            BufferedImage image = new BufferedImage(Integer.parseInt(f[1]), Integer.parseInt(f[2]), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(Integer.parseInt(f[3], 16)));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            write(out.resolve(f[0] + ".dat"), png.toByteArray());
        }
    }

    private static void write(Path path, byte[] data) throws Exception {
        MainCanvas.xorBytes(data);
        Files.write(path, data);
    }

    private static String unescape(String text) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (text.startsWith("\\u", i) && i + 6 <= text.length()) {
                result.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                result.append(text.charAt(i));
            }
        }
        return result.toString();
    }
}
