/*
 * Renders a range of a PDF's pages with PDFBox as one-bit BMP images at the given dpi (default
 * 200) into an output directory, creating it if needed. Files are numbered from 1 by their
 * position in the range. The command line takes the PDF, the output directory, the start and end
 * page indices, and an optional dpi.
 */
package zephyr.taishukan.daikanwa;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PDF2BMPPage {
    /**
     * start and end are zero-based PDFBox page indices, both inclusive. Output files count from 1
     * in decimal, so start 0 to end 10 writes 0001.bmp through 0011.bmp. If end is below start,
     * nothing is rendered.
     */
    private void convert(File pdfFile, File outDir, int start, int end, int dpi) throws Exception {

        // A missing PDF prints a message and returns before the output directory is created.
        if (!pdfFile.exists()) {
            System.err.println(pdfFile + " がありません");
            return;
        }
        if (!outDir.exists())
            outDir.mkdirs();
        System.out.println(pdfFile.getName() + " 変換開始");
        PDDocument document = PDDocument.load(pdfFile);
        PDFRenderer pdfRenderer = new PDFRenderer(document);

        // Page count in the range; when end is below start it is zero or negative, so the loop
        // does not run.
        int n = end - start + 1;

        for (int i = 1; i <= n; i++) {
            // ImageType.ARGB,ImageType.BINARYなど設定
            BufferedImage bim = pdfRenderer.renderImageWithDPI(start + i - 1, dpi, ImageType.BINARY);
            File outputfile = new File(outDir, String.format("%04d.bmp", i));
            ImageIO.write(bim, "bmp", outputfile);
            System.out.print(i + " ");
        }
        // The document is closed only after every page in the range has been written.
        document.close();
        System.out.println();
        System.out.println(pdfFile.getName() + " 変換終了");
    }

    public static void main(String[] args) throws Exception {
        // Fewer than four arguments print the usage line and exit without converting.
        if (args.length < 4) {
            System.err.println("Usage: java PDF2BMPPage file.pdf outDir startPage endPage [dpi]");
            return;
        }

        String pdfName = args[0];
        String outDirName = args[1];
        int start = Integer.parseInt(args[2]);
        int end = Integer.parseInt(args[3]);
        int dpi = args.length >= 5 ? Integer.parseInt(args[4]) : 200;

        PDF2BMPPage app = new PDF2BMPPage();
        app.convert(new File(pdfName), new File(outDirName), start, end, dpi);
    }
}
