package com.quatatia.confluence.kb.salesforce.backup;

/**
 * Backup and export utilities
 *
 */
public class BackupUtil {

	/**
	 * The progress is calculated with this formula: <br>
	 * <br>
	 * progress = {[X = lastPageProcessed / pageNumber] * 0.90} + {[Y =
	 * spaceProcessed / spaceNumber] * 0.10} <br>
	 * <br>
	 * A progress of 100 or more is reported as 98.
	 * 
	 * @param pageNumber estimated number of pages
	 * @param spaceNumber estimated number of spaces
	 * @param lastPageProcessed number of pages processed so far
	 * @param spaceProcessed number of spaces processed so far
	 * @return the progress of the task
	 */
	public static int calculatePercent(int pageNumber, int spaceNumber,
			int lastPageProcessed, int spaceProcessed) {

		// Despite their names these hold the unscaled counts; the 10 and 90 factors are applied in
		// the numerators below. A count of 0 becomes 1 so the divisions cannot fail.
		int pageNumberx100 = pageNumber, spaceNumberx10 = spaceNumber;

		// to prevent 0 divisions
		if (pageNumberx100 == 0)
			pageNumberx100 = 1;
		if (spaceNumberx10 == 0)
			spaceNumberx10 = 1;

		// A negative combined count reports 0 progress instead of a negative percentage.
		if (spaceProcessed + lastPageProcessed < 0)
			return 0;

		// Integer division truncates. For example, 3 of 4 spaces gives 30/4 = 7, and 45 of 50
		// pages gives 4050/50 = 81, for a total of 88.
		int space = (spaceProcessed * 10) / spaceNumberx10; // (Y = spaceProcessed / spaceNumber) * 0.10
		int page = (lastPageProcessed * 90) / pageNumberx100; // (X = lastPageProcessed / pageNumber) * 0.90

		int total = page + space;

		// Capped at 98 so the percentage never shows completion on its own.
		if (total >= 100)
			total = 98;

		return total;
	}

}
