package com.obvavik.base.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileInspectionTest {

  private static final String PSML = "<document type=\"references\" level=\"portable\"><documentinfo>"
      + "<uri docid=\"d1\" title=\"Ref\"><description>About</description><labels>a,b</labels></uri>"
      + "</documentinfo><metadata><properties><property name=\"author\" value=\"Ann\"/>"
      + "<property name=\"tags\" multiple=\"true\"><value>x</value><value>y</value></property>"
      + "</properties></metadata><section id=\"title\"/></document>";

  @TempDir
  Path dir;

  @Test
  void jpegWithExifAndGps() throws IOException {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    byte[] image = jpeg.toByteArray();
    // TIFF (big-endian): IFD0 with Make and a GPS IFD pointer, GPS IFD with 51/1 30/1 0/1 N, 0/1 7/1 0/1 W
    ByteBuffer tiff = ByteBuffer.allocate(148);
    tiff.put("MM".getBytes(StandardCharsets.US_ASCII)).putShort((short) 42).putInt(8);
    tiff.putShort((short) 2);
    tiff.putShort((short) 0x010F).putShort((short) 2).putInt(8).putInt(38);
    tiff.putShort((short) 0x8825).putShort((short) 4).putInt(1).putInt(46);
    tiff.putInt(0).put("TestCam\0".getBytes(StandardCharsets.US_ASCII));
    tiff.putShort((short) 4);
    tiff.putShort((short) 1).putShort((short) 2).putInt(2).put(new byte[] {'N', 0, 0, 0});
    tiff.putShort((short) 2).putShort((short) 5).putInt(3).putInt(100);
    tiff.putShort((short) 3).putShort((short) 2).putInt(2).put(new byte[] {'W', 0, 0, 0});
    tiff.putShort((short) 4).putShort((short) 5).putInt(3).putInt(124);
    tiff.putInt(0).putInt(51).putInt(1).putInt(30).putInt(1).putInt(0).putInt(1);
    tiff.putInt(0).putInt(1).putInt(7).putInt(1).putInt(0).putInt(1);
    byte[] exif = ByteBuffer.allocate(6 + 148).put("Exif\0\0".getBytes(StandardCharsets.US_ASCII)).put(tiff.array()).array();
    File file = dir.resolve("photo.jpg").toFile();
    try (OutputStream out = Files.newOutputStream(file.toPath())) {
      out.write(image, 0, 2);
      out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) ((exif.length + 2) >> 8), (byte) (exif.length + 2)});
      out.write(exif);
      out.write(image, 2, image.length - 2);
    }
    Map<String, String> attributes = FileInspection.inspect(file);
    assertEquals("TestCam", attributes.get("meta.exif-make"));
    assertEquals("N", attributes.get("meta.exif-gps-latitude-ref"));
    assertEquals("51° 30' 0\"", attributes.get("meta.exif-gps-latitude"));
    assertEquals("0° 7' 0\"", attributes.get("meta.exif-gps-longitude"));
  }

  @Test
  void pdfDocumentInformation() throws IOException {
    File file = dir.resolve("report.pdf").toFile();
    try (PDDocument doc = new PDDocument()) {
      doc.addPage(new PDPage());
      doc.getDocumentInformation().setTitle("Yearly report");
      doc.getDocumentInformation().setAuthor(" Jane ");
      doc.save(file);
    }
    Map<String, String> attributes = FileInspection.inspect(file);
    assertEquals("Yearly report", attributes.get("meta.docinfo-title"));
    assertEquals("Jane", attributes.get("meta.docinfo-author"));
  }

  @Test
  void officeCoreProperties() throws IOException {
    File file = dir.resolve("plan.docx").toFile();
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
      zip.putNextEntry(new ZipEntry("docProps/core.xml"));
      zip.write(("<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\""
          + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Plan</dc:title><dc:creator>Joe</dc:creator>"
          + "<cp:keywords>alpha beta</cp:keywords></cp:coreProperties>").getBytes(StandardCharsets.UTF_8));
    }
    Map<String, String> attributes = FileInspection.inspect(file);
    assertEquals(Map.of("meta.dc-title", "Plan", "meta.dc-creator", "Joe", "meta.cp-keywords", "alpha beta"), attributes);
  }

  @Test
  void brokenOfficeFileGivesNoAttributes() throws IOException {
    File file = dir.resolve("broken.xlsx").toFile();
    Files.writeString(file.toPath(), "not a zip");
    assertTrue(FileInspection.inspect(file).isEmpty());
  }

  @Test
  void psmlDocument() throws IOException {
    File file = dir.resolve("ref.psml").toFile();
    Files.writeString(file.toPath(), PSML);
    Map<String, String> attributes = FileInspection.inspect(file);
    assertEquals("psml-references-", attributes.get("behavior"));
    assertEquals("ref.psml", attributes.get("filename"));
    assertEquals("d1", attributes.get("docid"));
    assertEquals("Ref", attributes.get("title"));
    assertEquals("About", attributes.get("description"));
    assertEquals("a,b", attributes.get("labels"));
    assertEquals("Ann", attributes.get("meta.author"));
    assertEquals("x,y", attributes.get("meta.tags"));
  }

  @Test
  void psmlMetadataTemplateWhenFileIsNotPSML() throws IOException {
    File file = dir.resolve("image.png").toFile();
    Files.writeString(file.toPath(), "png");
    File template = dir.resolve("template.psml").toFile();
    Files.writeString(template.toPath(), PSML);
    Map<String, String> attributes = FileInspection.inspectPSML(file, template);
    assertEquals("Ann", attributes.get("meta.author"));
    assertFalse(attributes.containsKey("behavior") || attributes.containsKey("filename") || attributes.containsKey("extension"));
  }
}
