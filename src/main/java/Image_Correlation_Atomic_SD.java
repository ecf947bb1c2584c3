/*
 * Searches for the rotation and x/y shift that best line up a sample image with a template image,
 * scoring each candidate with a Pearson-style correlation. run gathers settings from a dialog
 * seeded by stored preferences and rotates the sample once for each angle. Worker threads then
 * claim x-shift indices from a shared counter and fill a shared score array for every y-shift and
 * angle. After all threads join, the highest score is picked. It is optionally drawn as a shifted,
 * rotated copy, and reported through the log or a results table and the static string that
 * getResult returns.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class Image_Correlation_Atomic_SD implements PlugInFilter {
	ImagePlus isamp,	itemp;
	ImageProcessor ipSamp,ip2,ipTemp,ipnew,ipSampDup3;
	double maxvalue = 0;
	double Maxzoom = 1.0;
	/**
	 * Holds the last answer as "shiftx,shifty,rotation,score". Being static, it outlives the
	 * plugin instance; it is the empty string until a run completes.
	 */
	static String result_ = new String();
	/**
	 * Only Maxshiftx and Maxshifty are written, by the score search. They keep their earlier
	 * values, initially 0, when no candidate scores above 0.
	 */
	int Maxshiftx,Maxshiftx2,MaxshiftxZ,
	Maxshifty,Maxshifty2,MaxshiftyZ;
	/**
	 * Angle of the best candidate in rotationTable's 0..360 form, e.g. 270 for a turn of -90
	 * degrees.
	 */
	double MaxrotateP = 0.0;
	int thread_num_;
	int calcMethodIndex;
	int sampleDominant;
	@Override
	public int setup(String arg, ImagePlus imp) {
		IJ.register(Image_Correlation_Atomic_SD.class);
		if (IJ.versionLessThan("1.32c")) {
			IJ.showMessage("Error", "Please Update ImageJ.");
			return 0;
		}
		isamp = imp;
		if (isamp.getType() != ImagePlus.GRAY8 && isamp.getType() != ImagePlus.GRAY16) {
			IJ.showMessage("Error", "Plugin requires 8- or 16-bit image");
			return 0;
		}
		return DOES_8G+DOES_16;
	}
	public void run(ImageProcessor ip) {

		// Titles follow window ID order, so a dialog choice index maps straight back into wList. A
		// window that yields null gets an empty title and is not counted.
		int[] wList = WindowManager.getIDList();
		int numimage = 0;
		String[] titles = new String[wList.length];
		for (int i = 0; i < wList.length; i++) {
			ImagePlus imp = WindowManager.getImage(wList[i]);
			if (imp != null){
				titles[i] = imp.getTitle();
				numimage++;
			}else {
				titles[i] = "";
			}
		}
		int defaultTemp = (int)Prefs.get("stack2.int",1);
		int defaultSamp = (int)Prefs.get("stack1.int",0);
		double defaultPoRot = Prefs.get("poRot.double",90);
		double defaultMiRot = Prefs.get("miRot.double",90);
		double defaultXovralap = (int)Prefs.get("XOverlap.double",90);
		double defaultYovralap = (int)Prefs.get("YOverlap.double",90);

		thread_num_ =(int)Prefs.get("thread_num.int",4);
		boolean defaultShow= Prefs.get("Show.boolean", true);
		boolean defaultResultS = Prefs.get("ResultScore.boolean", false);

		calcMethodIndex = (int)Prefs.get("CalM.int",0);
		double defaultRotIncr = Prefs.get("RotIncri.double",1);
		// Stored indices are clamped to the last counted image so the default choice exists in
		// titles.
		if (defaultTemp >= numimage) defaultTemp = numimage-1;
		if (defaultSamp >= numimage) defaultSamp = numimage-1;
		GenericDialog gd = new GenericDialog("Samp Temp rotate and shift value by Image Correlation");
		gd.addChoice("Samp",titles,titles[defaultSamp]);
		gd.addChoice("Temp",titles,titles[defaultTemp]);
		gd.addNumericField("+ rotaion angle",defaultPoRot,2);
		gd.addNumericField("- rotaion angle",defaultMiRot,2);
		gd.addNumericField("X-Overlap percentage (higher is faster, max 100)",defaultXovralap,1);
		gd.addNumericField("Y-Overlap percentage (higher is faster, max 100)",defaultYovralap,1);
		gd.addNumericField("Parallel Threads",thread_num_,0);
		gd.addNumericField("Rotation increment",defaultRotIncr,2);
		gd.addCheckbox("Show result image",defaultShow);
		gd.addCheckbox("Result table for the score",defaultResultS);
		String[] CalchoiceRad = {"Subtraction","ABSgap","OBJPeasonCoeff"};
		gd.addRadioButtonGroup("Calculation method",CalchoiceRad,0,3,CalchoiceRad[calcMethodIndex]);
		gd.showDialog();
		if (gd.wasCanceled()) return;
		int sampChoice = gd.getNextChoiceIndex();
		int tempChoice = gd.getNextChoiceIndex();
		double PoRot = gd.getNextNumber();
		double MiRot = gd.getNextNumber();
		double Xovlap = gd.getNextNumber();
		double Yovlap = gd.getNextNumber();
		thread_num_ = (int)gd.getNextNumber();
		double RotIncri = gd.getNextNumber();
		boolean Show = gd.getNextBoolean();
		boolean ResultS = gd.getNextBoolean();
		String Calmethod = gd.getNextRadioButton();

		Prefs.set("RotIncri.double", RotIncri);

		// Maps the chosen radio label back to the index saved as the next dialog's default.
		if("Subtraction".equals(Calmethod)) {
			calcMethodIndex = 0;
		}else if("ABSgap".equals(Calmethod)) {
			calcMethodIndex = 1;
		}else if("OBJPeasonCoeff".equals(Calmethod)) {
			calcMethodIndex = 2;
		}
		Prefs.set("CalM.int", calcMethodIndex); 
		sampleDominant = 1;
		// An overlap above 100% would make the shift range negative, so the run only logs and
		// stops.
		if (Xovlap > 100 || Yovlap > 100){
			IJ.log("X: "+String.valueOf(Xovlap)+"Y: "+String.valueOf(Yovlap)+"overlap %, must be less than 100%");
		}else {
			isamp = WindowManager.getImage(wList[sampChoice]);
			titles[sampChoice] = isamp.getTitle();
			itemp = WindowManager.getImage(wList[tempChoice]);
			titles[tempChoice] = itemp.getTitle();
			Prefs.set("stack2.int", tempChoice);
			Prefs.set("stack1.int", sampChoice);
			Prefs.set("poRot.double", PoRot);
			Prefs.set("miRot.double", MiRot);
			Prefs.set("XOverlap.double", Xovlap);
			Prefs.set("YOverlap.double", Yovlap);
			Prefs.set("Show.boolean", Show);
			Prefs.set("ResultScore.boolean", ResultS);
			IJ.log("poRot; "+PoRot+"  miRot; "+MiRot+"  RotIncri; "+RotIncri+"  thread_num_; "+thread_num_);
			// A thread count of 0 or less is raised to 1 before it is saved.
			if (thread_num_ <= 0) thread_num_ = 1;
			Prefs.set("thread_num.int", thread_num_);
			int width = isamp.getWidth();
			int height = isamp.getHeight();
			long pixelcounts = width * height;
			ipTemp = itemp.getProcessor();
			int width2 = itemp.getWidth();
			int height2 = itemp.getHeight();
			double Xoverlap_arc = Xovlap/100;
			double Yoverlap_arc = Yovlap/100;
			// Example: template width 200 at 90% overlap gives Xoverlap 180, so MaxXshift is 20
			// pixels each way.
			int Xoverlap = (int)(Xoverlap_arc * width2);
			int Yoverlap = (int)(Yoverlap_arc * height2);
			int MaxXshift = width2 - Xoverlap;
			int MaxYshift = height2 - Yoverlap;
			double AVEtempB = 0.0;
			// Example: +90 and -90 at increment 1 give 180 steps, so there are 181 table entries.
			// Both ranges 0 give 0 steps, which selects the no-rotation branch in the threads.
			int total_rotation_step = (int)(PoRot/RotIncri + MiRot/RotIncri);
			double maxScore = 0.0;
			double[] rotationTable = new double[total_rotation_step+1];
			ImagePlus[] rotatedImages = new ImagePlus[total_rotation_step + 1];
			double rotationEnd = 360.0 - MiRot;
			IJ.log("MaxXshift; "+MaxXshift+"  MaxYshift; "+MaxYshift+"  total_rotation_step; "+total_rotation_step);

			// With MiRot 90 and increment 1, r=0 gives 270 and r=90 gives 360, left as 360 because
			// only values above 360 wrap. r=91 gives 361, which wraps to 1. The table thus reads
			// 270..360 then 1..90.
			for (int r = 0; r <= total_rotation_step; r++) {
				double angle = rotationEnd + r * RotIncri;
				if (angle > 360.0) angle -= 360.0;
				// The angle goes through two-decimal text so the table holds exactly the values
				// the threads' lookup parses from the same format.
				String angleStr = String.format(Locale.US, "%.2f", angle);
				ImagePlus imp = isamp.duplicate();
				// 0 and 360 need no turn, so those entries keep the unrotated copy.
				if (Double.parseDouble(angleStr) != 0 && Double.parseDouble(angleStr) != 360) {
					IJ.run(imp, "Rotate... ", "angle=" + angleStr + " grid=1 interpolation=Bicubic");
				}
				rotatedImages[r] = imp;
				rotationTable[r] = Double.parseDouble(angleStr);
				imp.close();
			}
			// Index i stands for shift i - MaxXshift. For example, MaxXshift 20 gives 41 entries
			// covering -20..20.
			int total_xshift_steps = MaxXshift * 2;
			int[] SHIFTX = new int[total_xshift_steps + 1];
			IJ.log("total_xshift_steps; "+total_xshift_steps);
			for (int i = 0; i <= total_xshift_steps; i++) {
				SHIFTX[i] = -MaxXshift + i;
			}
			int total_yshift_steps = MaxYshift * 2;
			int[] SHIFTY = new int[total_yshift_steps + 1];
			for (int i = 0; i <= total_yshift_steps; i++) {
				SHIFTY[i] = -MaxYshift + i;
			}
			long sumtempb = 0;
			long pixelcountsTemp = ipTemp.getPixelCount();
			// Sums the nonzero template pixels and divides by the full pixel count in long
			// division. The mean is therefore truncated, e.g. 1550 over 100 pixels gives 15.
			for (int i = 0; i < pixelcounts; i++) {
				int tempBvalue = ipTemp.get(i);
				if (tempBvalue != 0) sumtempb = sumtempb + tempBvalue;
			}
			AVEtempB = sumtempb/pixelcountsTemp;
			// Indexed by x-shift index, y-shift index and rotationTable index. Cells never reached
			// stay 0, which the max search cannot choose.
			double[][][] scores = new double[MaxXshift * 2 + 1][MaxYshift * 2 + 1][total_rotation_step + 1];
			IJ.log("AVEtempB; "+AVEtempB);
			// getAndIncrement hands each x-shift index to exactly one thread, so threads write
			// disjoint slices of scores.
			final AtomicInteger ai = new AtomicInteger(0);
			final Thread[] threads = newThreadArray();
			final double FAVEtempB = AVEtempB;
			for (int ithread = 0; ithread < threads.length; ithread++) {
				threads[ithread] = new Thread() {
					{
						setPriority(Thread.NORM_PRIORITY);
					}

					@Override
					public void run() {
						// each thread takes the next x-shift index until all have been scored
						for (int shiftx = ai.getAndIncrement(); shiftx<=total_xshift_steps; shiftx = ai.getAndIncrement()) {
							IJ.showStatus("shiftx; "+shiftx);
							for (int shifty = 0; shifty<=total_yshift_steps; shifty++) {
								// With no rotation range, the else branch scores the unrotated
								// sample into rotation slot 0.
								if (total_rotation_step > 0) {
									for (double rot = -MiRot; rot<=PoRot; rot += RotIncri) {
										// Esc ends this thread early; scores it has not reached
										// stay 0.
										if (IJ.escapePressed()) return;
										ImagePlus impsampDup = isamp.duplicate();
										ImageProcessor ipsampD = impsampDup.getProcessor();
										double rot2 = rot;
										// This maps -MiRot..0 onto 360-MiRot..360, matching how
										// rotationTable was built. Summed increments can end a hair
										// above 0, so whatever prints as 0.00 maps to 360 too. The
										// lookup compares the same two-decimal text as the table.
										if (rot2 < 0.005) rot2 = 360.0 + rot2;
										String rotationStr = String.format(Locale.US, "%.2f", rot2);
										int rotateidO = 0;
										// A linear lookup: pushing rotatei to the end stops at the
										// first match, and an angle that is not found falls back
										// to slot 0.
										for (int rotatei = 0; rotatei<=total_rotation_step; rotatei++) {
											if (Double.parseDouble(rotationStr) == rotationTable[rotatei]) {
												rotateidO = rotatei;
												rotatei=total_rotation_step;
											}
										}
										ImageProcessor iprotated= rotatedImages[rotateidO].getProcessor();
										// The duplicate is used only as a blank canvas the size of
										// the sample, zeroed before each placement.
										for (int i2 = 0; i2<pixelcounts; i2++) {
											ipsampD.set(i2,0);
										}
										int shiftxS = SHIFTX[shiftx];
										int shiftyS = SHIFTY[shifty];
										int hantei = 0;
										for (int x = 0; x<width; x++) {
											for (int y = 0; y<height; y++) {
												int value = iprotated.get(x,y);
												// Only nonzero rotated pixels that land inside the
												// frame are copied. Rotation padding and shifted-out
												// areas therefore stay 0, and OBJpearson skips those
												// pixels. hantei records whether anything landed.
												if ((x + shiftxS >= 0) && (x + shiftxS < width) && (y + shiftyS >= 0) && (y + shiftyS < height) && (value > 0)) {
													hantei = 1;
													ipsampD.set((x + shiftxS),(y + shiftyS),value);
												}
											}
										}
										double correlation = 0;
										// A canvas left all zero keeps correlation 0 without
										// calling OBJpearson.
										if (hantei == 1) {
											correlation = OBJpearson(ipsampD, ipTemp, FAVEtempB);
										}
										scores[shiftx][shifty][rotateidO] = correlation;
										impsampDup.close();
									}
								}else {
									if (IJ.escapePressed()) return;
									// Same placement as the rotated case, but taken from an
									// unrotated copy; the second duplicate is the zeroed canvas.
									ImagePlus impsampDupNR = isamp.duplicate();
									ImageProcessor iSampDupNR = impsampDupNR.getProcessor(); 
									ImagePlus impsampDupNRR = isamp.duplicate();
									ImageProcessor ipprocessorDupNRR = impsampDupNRR.getProcessor();
									for (int i2 = 0; i2<pixelcounts; i2++) {
										ipprocessorDupNRR.set(i2,0);
									}
									int shiftxS = SHIFTX[shiftx];
									int shiftyS = SHIFTY[shifty];
									int hantei = 0;
									for (int x = 0; x<width; x++) {
										for (int y = 0; y<height; y++) {
											int value = iSampDupNR.get(x,y);
											if ((x + shiftxS >= 0) && (x + shiftxS < width) && (y + shiftyS >= 0) && (y + shiftyS < height) && (value > 0)) {
												hantei = 1;
												ipprocessorDupNRR.set((x + shiftxS),(y + shiftyS),value);
											}
										}
									}
									double correlation = 0;
									if(hantei == 1) {
										correlation = OBJpearson(ipprocessorDupNRR, ipTemp, FAVEtempB);
									}
									scores[shiftx][shifty][0] = correlation;
									impsampDupNR.close();
									impsampDupNRR.close();
								}
							}
						}
					}
				};
			}
			// Blocks until every worker has finished, so scores is complete before the search.
			startAndJoin(threads);
			// Strict > keeps the first maximum in x, y, rotation order.
			for (int sx = 0; sx<=total_xshift_steps; sx++) {
				for (int sy = 0; sy<=total_yshift_steps; sy++) {
					for (int rs = 0; rs<=total_rotation_step; rs++) {
						if (scores[sx][sy][rs] > maxScore) {
							maxScore = scores[sx][sy][rs];
							Maxshiftx = SHIFTX[sx];
							Maxshifty = SHIFTY[sy];
							MaxrotateP = rotationTable[rs];
						}
					}
				}
			}
			// Rebuilds the winning placement for display. Unlike scoring, every in-frame pixel is
			// copied, zeros included.
			if(Show) {
				ImagePlus impsampDup3 = isamp.duplicate();
				ImageProcessor iprocessor3 = impsampDup3.getProcessor();
				ImagePlus imp = isamp.duplicate();
				ImageProcessor iprotated = imp.getProcessor();
				for (int i3 = 0; i3<pixelcounts; i3++) {
					iprocessor3.set(i3,0);
				}
				// MaxrotateP comes from rotationTable, so a -90 turn is applied as 270, which
				// gives the same orientation.
				IJ.run(imp, "Rotate... ", "angle="+MaxrotateP+" grid=1 interpolation=Bicubic");
				for (int x = 0; x<width; x++) {
					for (int y = 0; y<height; y++) {
						int maxcor = iprotated.get(x,y);
						if ((x + Maxshiftx >= 0) && (x + Maxshiftx < width) && (y + Maxshifty >= 0) && (y + Maxshifty < height)){
							iprocessor3.set((x + Maxshiftx),(y + Maxshifty),maxcor);
						}
					}
				}
				imp.close();
				impsampDup3.show();
			}
			// Releases the pre-rotated copies now that no thread reads them.
			for (int i = 0; i < rotatedImages.length; i++) {
				if (rotatedImages[i] != null) {
					rotatedImages[i].close();
					rotatedImages[i] = null;
				}
			}
			// The score is reported in thousandths, e.g. 0.853 becomes 853.
			double maxValueS = (maxScore*1000);
			if (!ResultS){
				IJ.log(" shiftx;"+String.valueOf(Maxshiftx)+"  shifty;"+String.valueOf(Maxshifty)+"  rotation;"+String.valueOf(MaxrotateP)+"  OBJ score;"+String.valueOf(maxValueS));
				// result_ gets the same comma-joined text in both branches; only the display
				// differs.
				result_ = String.valueOf(Maxshiftx)+","+String.valueOf(Maxshifty)+","+String.valueOf(MaxrotateP)+","+String.valueOf(maxValueS);
			}else {
				ResultsTable rt = new ResultsTable();
				result_ = String.valueOf(Maxshiftx)+","+String.valueOf(Maxshifty)+","+String.valueOf(MaxrotateP)+","+String.valueOf(maxValueS);
				rt.incrementCounter();
				rt.addValue("OBJ score", maxValueS);
				rt.addValue("shiftx", Maxshiftx);
				rt.addValue("shifty", Maxshifty);
				rt.addValue("rotation", MaxrotateP);
				rt.show("Results");
			}
		}
	}
	/**
	 * Uses the smaller of the CPU count and the requested thread count, never below 1. The slots
	 * stay null until run fills them.
	 */
	private Thread[] newThreadArray() {
		int n_cpus = Runtime.getRuntime().availableProcessors();
		if (n_cpus > thread_num_)
			n_cpus = thread_num_;
		if (n_cpus <= 0)
			n_cpus = 1;
		return new Thread[n_cpus];
	}
	/**
	 * Starts every thread before joining any so they run at the same time. An interrupt while
	 * waiting is rethrown unchecked.
	 */
	public static void startAndJoin(Thread[] threads)
	{
		for (int ithread = 0; ithread < threads.length; ++ithread)
		{
			threads[ithread].setPriority(Thread.NORM_PRIORITY);
			threads[ithread].start();
		}
		try
		{
			for (int ithread = 0; ithread < threads.length; ++ithread)
				threads[ithread].join();
		} catch (InterruptedException ie)
		{
			throw new RuntimeException(ie);
		}
	}

	/**
	 * Pairs each nonzero pixel of ip1D with ip2D at the same index. Returns the sum of deviation
	 * products over the square root of the product of squared-deviation sums, roughly -1..1. ATAVE
	 * is the template mean from the caller, and each product is truncated to a long before it is
	 * added.
	 */
	private static double OBJpearson(ImageProcessor ip1D, ImageProcessor ip2D,double ATAVE) {

		long sumup = 0;
		long SD2 = 0;
		double SDtemp = 0;
		long sumupsum = 0;
		long R = 0;
		double AVEsamp = 0.0;
		double hensaA = 0;
		long pixelcountsTemp = ip2D.getPixelCount();
		long sumsamp = 0;
		int R1=0;
		// The sample mean uses the same truncating division, so a sparse canvas can give 0, e.g. a
		// sum of 50 over 100 pixels.
		for (int i = 0; i < pixelcountsTemp; i++) {
			R1 = ip1D.get(i);
			if(R1 != 0) {
				sumsamp = sumsamp + R1;
			}
		}
		if(sumsamp != 0 && pixelcountsTemp != 0) {
			AVEsamp = sumsamp/pixelcountsTemp; 
		}else { AVEsamp = 0;}
		// Usual case: only pixels where the sample is nonzero count, each measured against both
		// means.
		if(ATAVE != 0 && AVEsamp != 0) {
			for (int i = 0; i < pixelcountsTemp; i++) {
				R1 = ip1D.get(i);
				if(R1 != 0) {
					R = ip2D.get(i);
					hensaA = R1 - AVEsamp;
					SDtemp = R - ATAVE;
					SD2 = SD2 + new Double(SDtemp*SDtemp).longValue();
					sumup = sumup + new Double(hensaA*hensaA).longValue();
					sumupsum = sumupsum + new Double(hensaA*SDtemp).longValue();
				}
			}
		}else if(AVEsamp == 0){
			// Reached when the truncated sample mean is 0. The raw sample value stands in for its
			// deviation, the template deviation goes into sumup, and pixels where both values are
			// 1 or less are skipped. With ATAVE 0 and a nonzero sample mean, neither loop runs and
			// p stays 0.
			for (int i = 0; i < pixelcountsTemp; i++) {
				R1 = ip1D.get(i);
				if (R1 > 0) {
					R = ip2D.get(i);
					if (R > 1 || R1 > 1) {
						hensaA = R - ATAVE;
						SDtemp = R1;
						SD2 = SD2 + new Double(SDtemp*SDtemp).longValue();
						sumup = sumup + new Double(hensaA*hensaA).longValue();
						sumupsum = sumupsum + new Double(hensaA*SDtemp).longValue();
					}
				}
			}
		}
		double p = 0.0;
		if((sumup != 0) && (SD2 != 0)) {
			// sumup and SD2 are whole numbers, so the BigDecimal product is exact; setScale only
			// adds decimal places.
			BigDecimal SD_SDb =  BigDecimal.valueOf(sumup).multiply(BigDecimal.valueOf(SD2)).setScale(2, BigDecimal.ROUND_HALF_UP) ;
			double b4 = Math.sqrt(SD_SDb.doubleValue());
			// Example: a product of 1000 gives sqrt 31.62, truncated to 31. The Newton step adds
			// (1000 - 961) / 62, which is 0 in long division, so b1 stays 31.
			long b1 = new Double(b4).longValue();
			// one Newton step to refine the integer square root
			if(b1 != 0) {
				long b2 = b1 * b1;
				b1 = b1 + (SD_SDb.longValue() - b2)/(b1 * 2);
			}
			// A zero numerator or root leaves p at 0 instead of dividing.
			if((sumupsum != 0)&&(b1 != 0)) {
				p = (double)sumupsum/b1;
			}else { p = 0;}
		}else { p = 0;}
		return p;
	}
	/**
	 * Returns the text of the most recent completed run, shared by all instances.
	 */
	public static String getResult() {
		return result_;
	}
}
