/*
 * Tests that crop frames cut, resize and write images, both for local files and for objects
 * imported into the repository. Each crop test draws a 200x100 PNG of four coloured quarters in a
 * JUnit temporary directory and runs the crop through CropParams set to launch the imgtool class
 * in a separate JVM. It then reads the written file back with ImageIO and checks its size and the
 * colour at chosen pixels. Colours are compared with a tolerance so that JPEG output and scaled
 * edges still pass. The last two tests check the suffix strings of HyperlinkCropData and the crop
 * and transform helpers of ImageUtil.
 */
package com.evmefen.crop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.evmefen.RepositoryTestBase;
import com.evmefen.crop.CropInfo.Dimension2Dd;
import com.evmefen.crop.CropParams.ResizeMode;
import com.evmefen.geom.ImageUtil;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.HyperlinkCropData;

public class CropTest extends RepositoryTestBase {
	/**
	 * The colours of the four quarters, in the order that image fills them.
	 */
	static final Color RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE, YELLOW = Color.YELLOW;

	/**
	 * JUnit injects a fresh directory for each test, so file names such as in.png can be reused
	 * across tests without clashing.
	 */
	@TempDir
	Path dir;

	/** a 200x100 image: red, green on top, blue, yellow below */
	File image(String name) throws Exception {
		BufferedImage bi = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		Color[] c = { RED, GREEN, BLUE, YELLOW };
		for (int j = 0; j < 4; j++) {
			g.setColor(c[j]);
			// Worked: j=0 fills (0,0) red, j=1 fills (100,0) green, j=2 fills (0,50) blue and j=3
			// fills (100,50) yellow. Green is therefore the top right quarter and yellow the
			// bottom right.
			g.fillRect(j % 2 * 100, j / 2 * 50, 100, 50);
		}
		File f = dir.resolve(name).toFile();
		ImageIO.write(bi, "png", f);
		return f;
	}

	/** runs the imgtool stand-in */
	static CropParams params() throws Exception {
		CropParams cp = new CropParams();
		// The command is the running JVM's own java executable, headless so that AWT works without
		// a display, with a class path taken from the location imgtool.Imgtool was loaded from, so
		// the child process can find that class.
		cp.setImgtoolArray(new String[] { System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
			new File(imgtool.Imgtool.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "imgtool.Imgtool" });
		return cp;
	}

	/** the top right quarter of the image, as a 100x50 crop */
	static CropInfo topRight() {
		// Worked: with a source of 200x100 and a frame of 100x50, the translation by -100 moves
		// source x 100..200 onto frame x 0..100, so the frame shows the green quarter.
		return new CropInfo(new Dimension2Dd(200, 100), new Dimension2Dd(100, 50), AffineTransform.getTranslateInstance(-100, 0), null);
	}

	static void assertColor(Color c, BufferedImage bi, int x, int y) {
		Color p = new Color(bi.getRGB(x, y));
		// The channel differences are summed and must stay under 30. That is loose enough for JPEG
		// and resampling noise but still far below the distance between any two of the four pure
		// colours. The message names the pixel and its actual colour.
		assertTrue(Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen()) + Math.abs(p.getBlue() - c.getBlue()) < 30, p + " at " + x + "," + y);
	}

	@Test
	public void cropImageCutsTheFrame() throws Exception {
		File out = dir.resolve("out.png").toFile();
		CropParams cp = params();
		topRight().cropImage(image("in.png").getPath(), out.getPath(), cp);
		BufferedImage bi = ImageIO.read(out);
		assertEquals(100, bi.getWidth());
		assertEquals(50, bi.getHeight());
		assertColor(GREEN, bi, 10, 10);
		assertColor(GREEN, bi, 90, 40);
		// After a successful run the params carry result code 0 and the processed flag.
		assertEquals(0, cp.getResultCode());
		assertTrue(cp.getProcessed());

		CropParams bad = params();
		// A missing input file makes cropImage throw, and the params it was given still record
		// result code 1.
		assertThrows(Exception.class, () -> topRight().cropImage(dir.resolve("none.png").toString(), out.getPath(), bad));
		assertEquals(1, bad.getResultCode());
	}

	@Test
	public void eachResizeModeGivesItsSize() throws Exception {
		String in = image("in.png").getPath();
		// Each row gives the mode, the two resize dimension values, and the expected output width
		// and height for the 100x50 top right crop. Worked: RM_PIXELS_WIDTH 40 keeps the 2:1 ratio
		// and gives 40x20, RM_PIXELS_HEIGHT 10 gives 20x10, and RM_PERCENTAGE_OF_CROP 50 gives
		// 50x25.
		Object[][] modes = {
			{ ResizeMode.RM_PIXELS, 40, 30, 40, 30 },
			{ ResizeMode.RM_PIXELS_SQUARE_SIDE, 40, 0, 40, 20 },
			{ ResizeMode.RM_PIXELS_WIDTH, 40, 0, 40, 20 },
			{ ResizeMode.RM_PIXELS_HEIGHT, 10, 0, 20, 10 },
			{ ResizeMode.RM_PERCENTAGE_OF_CROP, 50, 0, 50, 25 },
			{ ResizeMode.RM_SOURCE_FRAME, 40, 40, 40, 20 },
			{ ResizeMode.RM_SOURCE_FRAME_CROPPED, 40, 40, 40, 40 },
			{ ResizeMode.RM_SIDE_ADAPTED, 40, 40, 40, 40 },
			{ ResizeMode.RM_SIDE_ADAPTED_CENTERED, 80, 20, 60, 20 },
		};
		for (Object[] m : modes) {
			CropParams cp = params();
			cp.setResizeMode((ResizeMode)m[0]);
			cp.setResizeDimension((Integer)m[1], (Integer)m[2]);
			// The output is named after the mode, so each mode writes its own file.
			File out = dir.resolve(m[0] + ".png").toFile();
			topRight().cropImage(in, out.getPath(), cp);
			BufferedImage bi = ImageIO.read(out);
			assertEquals(m[3], bi.getWidth(), m[0].toString());
			assertEquals(m[4], bi.getHeight(), m[0].toString());
			if (m[0] == ResizeMode.RM_SIDE_ADAPTED) {
				// the frame grows downwards into the yellow quarter
				assertColor(GREEN, bi, 20, 5);
				assertColor(YELLOW, bi, 20, 35);
			}
			if (m[0] == ResizeMode.RM_SIDE_ADAPTED_CENTERED) {
				// the frame grows on both sides, into the red quarter on the left
				assertColor(RED, bi, 10, 10);
				assertColor(GREEN, bi, 50, 10);
			}
		}
	}

	@Test
	public void cropsOfRepositoryImages() throws Exception {
		// Logs in to the test repository as one of its users.
		EomDb db = login("ann", "secret");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (FileInputStream in = new FileInputStream(image("in.png"))) {
			in.transferTo(bytes);
		}
		// Imports the same quarters PNG as an object in the Daily/Sport folder.
		EomDbObject obj = db.importObject("Daily", "Sport", "quarters.png", new java.io.ByteArrayInputStream(bytes.toByteArray()), 0, false, false);
		// tm is the same -100 x translation as topRight, written as a matrix string. rects holds
		// the source width and height followed by the frame width and height.
		String tm = "matrix(1 0 0 1 -100 0)", rects = "200 100 100 50";

		CropParams byUuid = params(), byPath = params();
		byUuid.setFileType(CropInfo.FT_JPEG);
		byUuid.setJpegQuality(90);
		// No output path is set, so createCrop chooses the file itself. The JPEG file type shows
		// in its .jpg ending, and the crop's centre pixel 50,25 is checked within the tolerance.
		new CropInfo("/Daily/Sport/quarters.png?uuid=" + obj.getUuid(), tm, rects).createCrop(db, byUuid);
		assertTrue(byUuid.getOutputFilePath().endsWith(".jpg"));
		assertColor(GREEN, ImageIO.read(new File(byUuid.getOutputFilePath())), 50, 25);
		// The asserted path below shows that createCrops replaces the .tmp extension with .png
		// when no other file type is set.
		byPath.setOutputFilePath(dir.resolve("crop.tmp").toString());
		new CropInfo("/Daily/Sport/quarters.png", tm, rects).createCrops(db, new CropParams[] { byPath });
		assertEquals(dir.resolve("crop.png").toString(), byPath.getOutputFilePath());
		assertEquals(100, ImageIO.read(new File(byPath.getOutputFilePath())).getWidth());

		CropParams tiff = params(), half = params();
		tiff.setFileType(CropInfo.FT_TIFF);
		half.setResizeMode(ResizeMode.RM_PIXELS_WIDTH);
		half.setResizeValue(50);
		// With no transform and no frame, the crop covers the whole 200x100 image.
		CropInfo whole = new CropInfo(new Dimension2Dd(200, 100), null, null, obj.getSystemMetadata());
		whole.createCrops(obj, new CropParams[] { tiff, half });
		BufferedImage t = ImageIO.read(new File(tiff.getOutputFilePath()));
		assertEquals(200, t.getWidth());
		assertColor(YELLOW, t, 150, 75);
		// RM_PIXELS_WIDTH 50 on the 200x100 image keeps the 2:1 ratio, so the height is 25.
		assertEquals(25, ImageIO.read(new File(half.getOutputFilePath())).getHeight());

		CropParams local = params(), own = params();
		topRight().createCrops(image("local.png").getPath(), new CropParams[] { local });
		assertEquals(100, ImageIO.read(new File(local.getOutputFilePath())).getWidth());
		own.setResizeMode(ResizeMode.RM_PIXELS_HEIGHT);
		own.setResizeValue(20);
		// Only a path is given and no database, so the crop is the whole image. RM_PIXELS_HEIGHT
		// 20 on 200x100 gives a width of 40.
		new CropInfo(image("own.png").getPath()).createCrop(null, own);
		assertEquals(40, ImageIO.read(new File(own.getOutputFilePath())).getWidth());
		// a local file alone: a frame mode takes the size of the whole image from the file
		CropParams frame = params();
		frame.setResizeMode(ResizeMode.RM_SOURCE_FRAME);
		frame.setResizeDimension(40, 40);
		new CropInfo(image("frame.png").getPath()).createCrop(null, frame);
		BufferedImage f = ImageIO.read(new File(frame.getOutputFilePath()));
		assertEquals(40, f.getWidth());
		assertEquals(20, f.getHeight());
		// Worked: the output is 40x20, a fifth of the source, so pixel 30,15 maps to source
		// 150,75, which lies in the yellow quarter.
		assertColor(YELLOW, f, 30, 15);
	}

	@Test
	public void cropDataSuffixes() throws Exception {
		HyperlinkCropData cd = new HyperlinkCropData("matrix(1 0 0 1 -100 0)", "200 100 100 50");
		// Worked: the aspect ratio is the frame width over its height, 100 / 50 = 2.0.
		assertEquals(2.0, cd.getAspectRatio());
		assertEquals("-100x50", cd.getCropSuffix());
		assertTrue(cd.getCropAndHashSuffix().matches("-100x50-[0-9a-f]+"));
		assertEquals("2 0 0 2 -1 0", cd.getTransformString());
		// Null transform and frame strings still give a suffix, with zeros and no hash part.
		assertEquals("-0x0", new HyperlinkCropData(null, null).getCropAndHashSuffix());
		// A frame string holding only two numbers is rejected.
		assertThrows(Exception.class, () -> new HyperlinkCropData("matrix(1 0 0 1 0 0)", "200 100"));
	}

	@Test
	public void imageUtilTransformsAndCrops() throws Exception {
		AffineTransform shift = AffineTransform.getTranslateInstance(-100, 0);
		Rectangle2D frame = new Rectangle2D.Double(0, 0, 100, 50);
		// Inverting the -100 translation maps the frame's x range 0..100 onto source x 100..200,
		// which is the rectangle returned.
		assertEquals(new Rectangle2D.Double(100, 0, 100, 50), ImageUtil.getCrop(200, 100, shift, frame));
		// Translating by +500 puts the frame wholly outside the 200x100 image, and getCrop returns
		// null.
		assertEquals(null, ImageUtil.getCrop(200, 100, AffineTransform.getTranslateInstance(500, 0), frame));

		File f = image("transformed.png");
		// A copy of shift is passed, so the call below still gets the original transform.
		ImageUtil.transform(f, 200, 100, (AffineTransform)shift.clone(), frame);
		BufferedImage bi = ImageIO.read(f);
		assertEquals(100, bi.getWidth());
		assertEquals(50, bi.getHeight());
		assertColor(GREEN, bi, 50, 25);

		File g = image("scaled.png");
		// The extra argument 40 sets the output width, and the height follows the 2:1 frame: 20.
		ImageUtil.transform(g, 200, 100, shift, frame, 40);
		bi = ImageIO.read(g);
		assertEquals(40, bi.getWidth());
		assertEquals(20, bi.getHeight());
		assertColor(GREEN, bi, 20, 10);
	}
}
