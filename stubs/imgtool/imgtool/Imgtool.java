// Stand-in for imgtool, the external image program that com.evmefen.crop.CropInfo runs, which
// cannot be had here. It takes the options that CropInfo writes and really applies them with
// javax.imageio and java.awt.geom:
//   imgtool [-ar W/H] [-nat matrix(a b c d e f)] [-size W,H | W | W,0 | 0,H | N%] [-upscale]
//           [-keepmeta] [-qual N] [-ftype JPEG|TIFF|PNG] INPUT OUTPUT
// -nat maps the image, its sides taken as 1, onto the output frame, its sides taken as 1, and -ar
// is the frame's width over its height (the whole image when there is no -nat). The frame keeps
// the image's pixel density unless -size says otherwise: W,H exactly (0,0 its own size); W,0 and
// 0,H one side, the other from -ar; W the longer side; N% of the frame's own size. Without -upscale the output is
// never larger than that own size. Areas of the frame outside the image are white. -qual is the
// JPEG quality, -ftype the output type (from the output's extension when absent); -keepmeta is
// accepted, but no metadata is carried over. It exits with 0, or prints the error and exits with 1.
//   java -cp target/test-classes imgtool.Imgtool OPTIONS INPUT OUTPUT
package imgtool;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class Imgtool {
	public static void main(String[] args) {
		try {
			run(args);
		} catch (Exception ex) {
			System.out.println("imgtool: " + ex);
			System.exit(1);
		}
	}

	static void run(String[] args) throws Exception {
		double ar = 0;
		AffineTransform nat = new AffineTransform();
		String size = null, ftype = null;
		boolean upscale = false;
		int qual = 75, j = 0;
		for (; j < args.length - 2; j++) {
			switch (args[j]) {
				case "-ar" -> ar = Double.parseDouble(args[++j]);
				case "-nat" -> {
					String[] m = args[++j].replaceAll("^matrix\\(|\\)$", "").trim().split("[\\s,]+");
					double[] d = new double[6];
					for (int k = 0; k < 6; k++)
						d[k] = Double.parseDouble(m[k]);
					nat = new AffineTransform(d);
				}
				case "-size" -> size = args[++j];
				case "-upscale" -> upscale = true;
				case "-keepmeta" -> { }
				case "-qual" -> qual = Integer.parseInt(args[++j]);
				case "-ftype" -> ftype = args[++j];
				default -> throw new IllegalArgumentException("unknown option " + args[j]);
			}
		}
		if (j != args.length - 2)
			throw new IllegalArgumentException("usage: imgtool [options] input output");
		BufferedImage in = ImageIO.read(new File(args[j]));
		if (in == null)
			throw new IllegalArgumentException("not an image: " + args[j]);
		int iw = in.getWidth(), ih = in.getHeight();
		if (ar <= 0)
			ar = (double)iw / ih;

		// the frame's own size: its area in source pixels, at the aspect ratio
		double area = iw * (double)ih / Math.abs(nat.getDeterminant());
		double fw = Math.sqrt(area * ar), fh = fw / ar, w = fw, h = fh;
		if (size != null) {
			if (size.endsWith("%")) {
				double f = Double.parseDouble(size.substring(0, size.length() - 1)) / 100;
				w = fw * f;
				h = fh * f;
			}
			else if (size.contains(",")) {
				String[] s = size.split(",");
				w = Double.parseDouble(s[0]);
				h = Double.parseDouble(s[1]);
				if (w == 0 && h == 0) {
					w = fw;
					h = fh;
				}
				else if (w == 0)
					w = h * ar;
				else if (h == 0)
					h = w / ar;
			}
			else {
				double side = Double.parseDouble(size);
				w = ar >= 1 ? side : side * ar;
				h = ar >= 1 ? side / ar : side;
			}
		}
		if (!upscale && w > fw) {
			h = h * fw / w;
			w = fw;
		}
		if (!upscale && h > fh) {
			w = w * fh / h;
			h = fh;
		}
		int ow = Math.max(1, (int)Math.round(w)), oh = Math.max(1, (int)Math.round(h));

		// source pixels to the unit image, through the frame, to output pixels
		AffineTransform t = AffineTransform.getScaleInstance(ow, oh);
		t.concatenate(nat);
		t.scale(1.0 / iw, 1.0 / ih);
		BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, ow, oh);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(in, t, null);
		g.dispose();

		File of = new File(args[j + 1]);
		if (ftype == null)
			ftype = of.getName().replaceAll(".*\\.", "");
		ftype = ftype.toLowerCase(Locale.ROOT);
		ftype = ftype.equals("jpg") ? "jpeg" : ftype.equals("tif") ? "tiff" : ftype;
		ImageWriter writer = ImageIO.getImageWritersByFormatName(ftype).next();
		ImageWriteParam p = writer.getDefaultWriteParam();
		if (ftype.equals("jpeg")) {
			p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			p.setCompressionQuality(qual / 100f);
		}
		of.delete();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(of)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(out, null, null), p);
		}
		writer.dispose();
		System.out.println("imgtool: " + iw + "x" + ih + " -> " + ow + "x" + oh + " " + ftype);
	}
}
