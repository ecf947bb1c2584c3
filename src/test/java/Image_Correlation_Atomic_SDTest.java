/*
 * JUnit tests that run the Image_Correlation_Atomic_SD plugin on two drawn images, "temp" and
 * "samp", with macro options, then check the shift, rotation and score it reports through
 * getResult, the log, the Results table and a shown duplicate. startImageJ runs once before every
 * test, and each test draws its images with shapes and calls align. closeImages then closes every
 * open window, so the next test's titles find only its own images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.Locale;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class Image_Correlation_Atomic_SDTest {
	/**
	 * The trailing space lets each test append its rotation range (+ and -), step and flags such
	 * as show or result.
	 */
	static final String OPTIONS = "samp=samp temp=temp x-overlap=90 y-overlap=90 parallel=2 calculation=OBJPeasonCoeff ";

	@BeforeClass
	public static void startImageJ() {
		// the Results table is filled only when ImageJ's own window exists
		new ImageJ(ImageJ.NO_SHOW);
	}

	@After
	public void closeImages() {
		int[] ids = WindowManager.getIDList();
		for (int i = 0; ids != null && i < ids.length; i++) {
			ImagePlus imp = WindowManager.getImage(ids[i]);
			// Clearing changes keeps close from asking whether to save.
			imp.changes = false;
			imp.close();
		}
	}

	/** Shows a black 60x60 image with a rectangle and an oval, shifted by dx, dy and rotated by angle. */
	static ImagePlus shapes(String title, int dx, int dy, double angle) {
		ImageProcessor ip = new ByteProcessor(60, 60);
		ip.setValue(200);
		// Both shapes move by dx, dy: with dx=3, dy=-2 the rectangle starts at (23,13), so mapping
		// samp back onto temp needs a shift of -3,2.
		ip.fillRect(20 + dx, 15 + dy, 12, 25);
		ip.setValue(120);
		ip.fillOval(35 + dx, 30 + dy, 10, 10);
		ip.rotate(angle);
		ImagePlus imp = new ImagePlus(title, ip);
		imp.show();
		return imp;
	}

	/** Runs the plugin on "samp" as a recorded macro does, and returns what a macro's call of getResult gives. */
	static String align(String options) {
		IJ.log("\\Clear");
		// ImageJ's Macro.getOptions hands options only to threads whose name starts with Run$_, so
		// the plugin reads the options set below instead of showing a dialog.
		Thread.currentThread().setName("Run$_test");
		Macro.setOptions(options);
		IJ.runPlugIn(WindowManager.getImage("samp"), "Image_Correlation_Atomic_SD", "");
		// Cleared so the options can't leak into a later run.
		Macro.setOptions(null);
		return IJ.runMacro("return call('Image_Correlation_Atomic_SD.getResult');");
	}

	@Test
	public void logsTheBestShiftWithoutRotationRange() {
		shapes("temp", 0, 0, 0);
		shapes("samp", 3, -2, 0);
		// With no rotation range the rotation is still reported as 360.0, not 0, and a perfect
		// match scores 1000.0.
		assertEquals("-3,2,360.0,1000.0", align(OPTIONS + "+=0 -=0 rotation=1"));
		assertTrue(IJ.getLog(), IJ.getLog().contains(" shiftx;-3  shifty;2  rotation;360.0  OBJ score;1000.0"));
	}

	@Test
	public void scoresRotationZeroWithinRotationRange() {
		shapes("temp", 0, 0, 0);
		shapes("samp", 3, -2, 0);
		assertEquals("-3,2,360.0,1000.0", align(OPTIONS + "+=5 -=5 rotation=1"));
		// thirty steps of 0.1 from -3 end a hair above 0
		assertEquals("-3,2,360.0,1000.0", align(OPTIONS + "+=3 -=3 rotation=0.1"));
	}

	@Test
	public void findsTheRotationThatUndoesTheSamples() {
		shapes("temp", 0, 0, 0);
		shapes("samp", 0, 0, 10);
		// under a locale that writes decimal commas
		Locale locale = Locale.getDefault();
		// Under this locale a locale-formatted 350.0 would read 350,0, so split would break it
		// into two fields.
		Locale.setDefault(Locale.GERMANY);
		try {
			String[] result = align(OPTIONS + "+=10 -=10 rotation=5").split(",");
			// The sample is drawn rotated by 10, so the best rotation, -10, is reported as 350.0.
			assertEquals("350.0", result[2]);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void showsTheSampleAtTheBestPlacement() {
		ImagePlus temp = shapes("temp", 0, 0, 0);
		shapes("samp", 2, 1, 0);
		align(OPTIONS + "+=0 -=0 rotation=1 show");
		// The duplicate, placed at the best shift, must equal temp pixel for pixel.
		assertArrayEquals((byte[])temp.getProcessor().getPixels(), (byte[])WindowManager.getImage("DUP_samp").getProcessor().getPixels());
	}

	@Test
	public void fillsTheResultsTable() {
		shapes("temp", 0, 0, 0);
		shapes("samp", -1, 4, 0);
		assertEquals("1,-4,360.0,1000.0", align(OPTIONS + "+=0 -=0 rotation=1 result"));
		ResultsTable rt = ResultsTable.getResultsTable();
		assertEquals(1, rt.size());
		assertEquals(1000.0, rt.getValue("OBJ score", 0), 0);
		assertEquals(1, rt.getValue("shiftx", 0), 0);
		assertEquals(-4, rt.getValue("shifty", 0), 0);
		assertEquals(360.0, rt.getValue("rotation", 0), 0);
	}

	@Test
	public void computesNothingWithOverlapOver100() {
		shapes("temp", 0, 0, 0);
		shapes("samp", 3, -2, 0);
		align("samp=samp temp=temp +=0 -=0 x-overlap=101 y-overlap=90 parallel=2 rotation=1 calculation=OBJPeasonCoeff");
		// An overlap above 100 only logs this message and reports no result.
		assertEquals("X: 101.0Y: 90.0overlap %, must be less than 100%", IJ.getLog().trim());
	}
}
