/*
 * Stand-in for the phone's display: a MicroEmulator device whose canvas gets MIDP's drawRGB.
 *
 * MicroEmulator 2.0.4 writes drawRGB's pixels straight into the display image: it ignores the
 * clip, the translation and alpha, and throws when a pixel falls outside the display. This device
 * paints every displayable through a Graphics whose drawRGB draws the pixels through the AWT
 * Graphics that is painting, so that the clip, the translation and alpha apply as MIDP says.
 * The descriptor org/microemu/device/default/midp-device.xml names it.
 */
package host;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class MidpDisplayDevice extends J2SEDevice {

	private DeviceDisplay display;

	public DeviceDisplay getDeviceDisplay() {
		if (display == null) {
			display = new Display(getEmulatorContext());
		}
		return display;
	}

	static class Display extends J2SEDeviceDisplay {

		Display(EmulatorContext context) {
			super(context);
		}

		/** As J2SEDeviceDisplay paints, with MidpGraphics in place of J2SEDisplayGraphics. */
		public void paintDisplayable(java.awt.Graphics g, int x, int y, int width, int height) {
			MIDletAccess ma = MIDletBridge.getMIDletAccess();
			DisplayAccess da = (ma == null) ? null : ma.getDisplayAccess();
			Displayable current = (da == null) ? null : da.getCurrent();
			if (current == null) {
				return;
			}
			Rectangle screen = getDisplayRectangle();
			Rectangle paintable = getDisplayPaintable();
			boolean inset = !(current instanceof Canvas) || ((Canvas) current).getWidth() != screen.width
					|| ((Canvas) current).getHeight() != screen.height;
			g.setColor(new java.awt.Color(getForegroundColor().getRGB()));
			java.awt.Shape oldClip = g.getClip();
			java.awt.Font oldFont = g.getFont();
			if (inset) {
				g.translate(paintable.x, paintable.y);
			}
			g.setClip(x, y, width, height);
			da.paint(new MidpGraphics((Graphics2D) g, getDisplayImage()));
			if (inset) {
				g.translate(-paintable.x, -paintable.y);
			}
			g.setFont(oldFont);
			g.setClip(oldClip);
		}
	}

	static class MidpGraphics extends J2SEDisplayGraphics {

		private final Graphics2D target;

		MidpGraphics(Graphics2D g, MutableImage image) {
			super(g, image);
			target = g;
		}

		public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
				boolean processAlpha) {
			if (width <= 0 || height <= 0) {
				return;
			}
			int[] pixels = new int[width * height];
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					int argb = rgbData[offset + row * scanlength + col];
					pixels[row * width + col] = processAlpha ? argb : argb | 0xff000000;
				}
			}
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			image.setRGB(0, 0, width, height, pixels, 0, width);
			target.drawImage(image, x, y, null);
		}
	}
}
