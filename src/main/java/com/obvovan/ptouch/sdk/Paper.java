/*
 * Holds page geometry for printing and maps a PaperSize to a width, a height and a numeric paper
 * code. getWidth, getHeight and getSetPaper read the shared static Parameter.mPrinter: for LETTER,
 * LEGAL and A4 they choose the _200 constants when it is PJ_562 or PJ_662 and the _300 constants
 * otherwise, while A6 and A7 have one size for every printer. Each of these getters also stores
 * its result in the matching field, so a size it does not map returns whatever was stored last, by
 * an earlier call or a setter. Margins and printable area are plain stored values that nothing
 * here computes.
 */
package com.obvovan.ptouch.sdk;

import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.PrinterInfo.PaperSize;

class Paper {

	private int		printableAreaWidth;
	private int		printableAreaHeight;
	private int		leftMargin;
	private int		rightMargin;
	private int		topMargin;
	private int		bottomMargin;

	private int		width;
	private int		height;

	/**
	 * Last code computed by getSetPaper; it starts at 0, the same value as PJ_A4_200.
	 */
	private int		setPaper;

	/**
	 * Codes returned by getSetPaper, one _200 and one _300 code for each of A4, LETTER and LEGAL.
	 */
	public static final int PJ_A4_200	= 0;
	public static final int PJ_A4_300		= 1;
	public static final int PJ_LETTER_200	= 2;
	public static final int PJ_LETTER_300	= 3;

	public static final int PJ_LEGAL_200	= 4;
	public static final int PJ_LEGAL_300	= 5;

	public static final int LINE_WIDTH_M9_MAX_200 = 220;
	public static final int LINE_WIDTH_M9_MAX_300 = 328;

	public static final int PRINT_START_POS_A4_200 = 8;
	public static final int PRINT_START_POS_A4_300 = 12;
	public static final int PRINT_START_POS_LETTER_200 = 6;
	public static final int PRINT_START_POS_LETTER_300 = 8;
	public static final int PRINT_START_POS_LEGAL_200 = 6;
	public static final int PRINT_START_POS_LEGAL_300 = 8;

	/**
	 * Width and height pairs for getWidth and getHeight; only LETTER, LEGAL and A4 have separate
	 * _200 and _300 pairs.
	 */
	private static final int PAPER_WIDTH_A4_200		= 1600;
	private static final int PAPER_HEIGHT_A4_200		= 2200;
	private static final int PAPER_WIDTH_LETTER_200	= 1632;
	private static final int PAPER_HEIGHT_LETTER_200	= 2133;
	private static final int PAPER_WIDTH_LEGAL_200		= 1632;
	private static final int PAPER_HEIGHT_LEGAL_200	= 2733;
	private static final int PAPER_WIDTH_A4_300		= 2400;
	private static final int PAPER_HEIGHT_A4_300		= 3300;
	private static final int PAPER_WIDTH_LETTER_300	= 2464;
	private static final int PAPER_HEIGHT_LETTER_300	= 3200;
	private static final int PAPER_WIDTH_LEGAL_300		= 2464;
	private static final int PAPER_HEIGHT_LEGAL_300	= 4100;
	private static final int PAPER_WIDTH_A6				= 1152;
	private static final int PAPER_HEIGHT_A6			= 1660;
	private static final int PAPER_WIDTH_A7				= 816;
	private static final int PAPER_HEIGHT_A7			= 1180;

	/**
	 Set the width of the paper.
	 @param width  The width of the paper
	 */
	public void setWidth(int width) {
		// A value set here is what getWidth returns for any size it does not map.
		this.width = width;
	}

	/**
	 Get the width of the paper.
	 return  The width of the paper
	 */
	public int getWidth(PaperSize setPaperSize) {

		// E.g. LETTER with Parameter.mPrinter = PJ_662 gives 1632 and with any other printer 2464;
		// a null or unlisted size matches no branch and returns the stored width.
		if (setPaperSize == PaperSize.LETTER) {
			width = PAPER_WIDTH_LETTER_300;
			if ((Parameter.mPrinter == Model.PJ_562) || (Parameter.mPrinter == Model.PJ_662)) {
				width = PAPER_WIDTH_LETTER_200;
			}
		} else if (setPaperSize == PaperSize.LEGAL) {
			width = PAPER_WIDTH_LEGAL_300;
			if ((Parameter.mPrinter == Model.PJ_562) || (Parameter.mPrinter == Model.PJ_662)) {
				width = PAPER_WIDTH_LEGAL_200;
			}
		} else if (setPaperSize == PaperSize.A4) {
			width = PAPER_WIDTH_A4_300;
			if ((Parameter.mPrinter == Model.PJ_562) || (Parameter.mPrinter == Model.PJ_662)) {
				width = PAPER_WIDTH_A4_200;
			}
		} else if (setPaperSize == PaperSize.A6) {
			width = PAPER_WIDTH_A6;
		} else if (setPaperSize == PaperSize.A7) {
			width = PAPER_WIDTH_A7;
		}

		return width;
	}

	/**
	 Set the height of the paper.
	 @param height  The height of the paper
	 */
	public void setHeight(int height) {
		// A value set here is what getHeight returns for any size it does not map.
		this.height = height;
	}

	/**
	 Get the height of the paper.
	 return  The height of the paper
	 */
	public int getHeight(PaperSize setPaperSize) {

		// Mirrors getWidth: e.g. LEGAL gives 2733 on PJ_562 or PJ_662 and 4100 otherwise, and a
		// null or unlisted size returns the stored height.
		if (setPaperSize == PaperSize.LETTER) {
			height = PAPER_HEIGHT_LETTER_300;
			if ((Parameter.mPrinter == Model.PJ_562) || (Parameter.mPrinter == Model.PJ_662)) {
				height = PAPER_HEIGHT_LETTER_200;
			}
		} else if (setPaperSize == PaperSize.LEGAL) {
			height = PAPER_HEIGHT_LEGAL_300;
			if ((Parameter.mPrinter == Model.PJ_562) || (Parameter.mPrinter == Model.PJ_662)) {
				height = PAPER_HEIGHT_LEGAL_200;
			}
		} else if (setPaperSize == PaperSize.A4) {
			height = PAPER_HEIGHT_A4_300;
			if ((Parameter.mPrinter == Model.PJ_562) || (Parameter.mPrinter == Model.PJ_662)) {
				height = PAPER_HEIGHT_A4_200;
			}
		} else if (setPaperSize == PaperSize.A6) {
			height = PAPER_HEIGHT_A6;
		} else if (setPaperSize == PaperSize.A7) {
			height = PAPER_HEIGHT_A7;
		}

		return height;
	}

	/**
	 * Get the identification number for the paper.
	 */
	public int getSetPaper(PaperSize setPaperSize) {

		// Only A4, LETTER and LEGAL are mapped; A6, A7 or null leave setPaper unchanged, so a
		// first call with A6 returns 0.
		if (setPaperSize == PaperSize.A4) {
			setPaper = PJ_A4_300;
			if ((Parameter.mPrinter == Model.PJ_562) || (Parameter.mPrinter == Model.PJ_662)) {
				setPaper = PJ_A4_200;
			}
		} else if (setPaperSize == PaperSize.LETTER) {
			setPaper = PJ_LETTER_300;
			if ((Parameter.mPrinter == Model.PJ_562) || (Parameter.mPrinter == Model.PJ_662)) {
				setPaper = PJ_LETTER_200;
			}
		} else if (setPaperSize == PaperSize.LEGAL) {
			setPaper = PJ_LEGAL_300;
			if ((Parameter.mPrinter == Model.PJ_562) || (Parameter.mPrinter == Model.PJ_662)) {
				setPaper = PJ_LEGAL_200;
			}
		}
		return setPaper;
	}

	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}

	public int getLeftMargin() {
		return leftMargin;
	}

	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

	public int getRightMargin() {
		return rightMargin;
	}

	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	public int getTopMargin() {
		return topMargin;
	}

	public void setBottomMargin(int bottomMargin) {
		this.bottomMargin = bottomMargin;
	}

	public int getBottomMargin() {
		return bottomMargin;
	}

	/**
	 * Stored as given; nothing here checks it against the width or the margins.
	 */
	public void setPrintableAreaWidth(int printableAreaWidth) {
		this.printableAreaWidth = printableAreaWidth;
	}

	public int getPrintableAreaWidth() {
		return printableAreaWidth;
	}

	public void setPrintableAreaHeight(int printableAreaHeight) {
		this.printableAreaHeight = printableAreaHeight;
	}

	public int getPrintableAreaHeight() {
		return printableAreaHeight;
	}

}
