/*
 * Stand-in for the outside PDF engine, which can't be had here. It keeps only the three static
 * members that the print service calls and hands the reading and rendering on to Apache PDFBox.
 */
package com.Foxit.AndJFPDFEMB;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AndrJFPDFEMB {

    /** 1 when the file reads as a PDF whose permissions allow printing, else 0. */
    public static int CanPrint(String path) {
        try (PDDocument doc = Loader.loadPDF(new File(path))) {
            return doc.getCurrentAccessPermission().canPrint() ? 1 : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /** The number of pages, 0 when the file can't be read as a PDF. */
    public static int GetPageCount(String path) {
        try (PDDocument doc = Loader.loadPDF(new File(path))) {
            return doc.getNumberOfPages();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Renders the page (index from 0) at exactly width x height pixels on white and writes it to
     * outFile as R, G, B bytes a pixel, row by row. 0 on success, 1 on failure.
     */
    public static int makeImage(String path, int pageIndex, int width, int height, String outFile) {
        try (PDDocument doc = Loader.loadPDF(new File(path))) {
            if (pageIndex < 0 || pageIndex >= doc.getNumberOfPages() || width <= 0 || height <= 0) {
                return 1;
            }
            PDRectangle box = doc.getPage(pageIndex).getCropBox();
            boolean turned = doc.getPage(pageIndex).getRotation() % 180 != 0;
            float pageWidth = turned ? box.getHeight() : box.getWidth();
            float pageHeight = turned ? box.getWidth() : box.getHeight();

            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            // the renderer clears the page with the background colour
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, width, height);
            new PDFRenderer(doc).renderPageToGraphics(pageIndex, g, width / pageWidth, height / pageHeight);
            g.dispose();

            int[] row = new int[width];
            byte[] rgb = new byte[width * 3];
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
                for (int y = 0; y < height; y++) {
                    image.getRGB(0, y, width, 1, row, 0, width);
                    for (int x = 0; x < width; x++) {
                        rgb[3 * x] = (byte) (row[x] >> 16);
                        rgb[3 * x + 1] = (byte) (row[x] >> 8);
                        rgb[3 * x + 2] = (byte) row[x];
                    }
                    out.write(rgb);
                }
            }
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }
}
