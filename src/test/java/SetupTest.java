import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ColorProcessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Runs with no ImageJ window, so that IJ.showMessage prints instead of waiting on a dialog. */
public class SetupTest {
	@Test
	public void refusesAnRgbImage() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		IJ.runPlugIn(new ImagePlus("rgb", new ColorProcessor(10, 10)), "Image_Correlation_Atomic_SD", "");
		System.setOut(stdout);
		// the plugin's refusal, then the runner's, which calls no run
		assertTrue(out.toString(), out.toString().startsWith("Plugin requires 8- or 16-bit image\n\"\" requires an image of type"));
	}
}
