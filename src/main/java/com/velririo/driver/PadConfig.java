/*
 * Holds per-model configuration for a pad, chosen by a model name. setModel resets the signal
 * parameters to their defaults unless the name is "Custom". It then matches the name and calls
 * setGeometry, and for some models calls setSignalParams again to override those defaults.
 * setGeometry always recomputes the spans that the usable width and height getters return, so the
 * getters follow the latest geometry. Most fields are package-private and have no setters.
 */
package com.velririo.driver;

import java.io.Serializable;

public final class PadConfig implements Serializable {

	/**
	 * setGeometry stores its minX and maxX arguments in these two fields; the spans derived from
	 * them are kept in the Raw fields.
	 */
	int usableWidth = 0;
	int usableHeight = 0;
	/**
	 * Spans set by computeDimensions: maxX minus minX, and maxY minus minY.
	 */
	int usableWidthRaw;
	int usableHeightRaw;
	int minY;
	int maxY;
	int minPressure;
	int maxPressure;
	int minSignal;
	int maxSignal;
	int sampleIndex;
	int resolution;
	private int pending;
	int dataWidth;
	int dataHeight;
	int dataBits;
	int stopBits;
	int parity;
	int handshake;
	String portName = "COM1";
	boolean enabled = false;
	private boolean customMode = false;
	private String model;
	private int maxValue = 32767;
	int rotation;
	int compression;
	int packMode;
	int defaultPackMode;
	int deflate;

	public PadConfig() {
		// Gives every new instance the SignatureGem1X5 geometry and the default signal parameters
		// before any other model is chosen.
		setModel("SignatureGem1X5");
	}

	public final int getUsableWidth() {
		// Returns maxX minus minX from the last setGeometry call, e.g. 2400 - 400 = 2000 for
		// SignatureGem1X5.
		return usableWidthRaw;
	}

	public final int getUsableHeight() {
		// Returns maxY minus minY, e.g. 950 - 350 = 600 for SignatureGem1X5.
		return usableHeightRaw;
	}

	public final void setPortName(String portName) {
		this.portName = portName;
	}

	public final void setModel(String model) {
		// The name is stored before any check, so a name that no branch matches is kept anyway;
		// model must be non-null because equals is called on it.
		this.model = model;
		// "Custom" keeps the current signal parameters; every other model starts from the defaults.
		boolean custom = model.equals("Custom");
		if (!custom) {
			setSignalParams(0, 240, 128, 200, 2000, 250, 1300, 0, 0, 0, 0);
		}

		// Names match exactly and case-sensitively. A name that matches no branch, including
		// "Custom", leaves the previous geometry in place, though a non-Custom unknown name still
		// resets the signal parameters.
		if (model.equals("SignatureGem1X5")) {
			setGeometry(400, 2400, 350, 950, 4, 4, 19200, 410, 0);
		} else if (model.equals("SignatureGemLCD")) {
			setGeometry(400, 2400, 350, 1250, 4, 4, 19200, 410, 1);
		} else if (model.equals("SignatureGem4X5")) {
			setGeometry(500, 2650, 700, 2100, 4, 4, 19200, 410, 0);
		} else if (model.equals("ClipGem")) {
			setGeometry(485, 2800, 170, 3200, 2, 2, 9600, 275, 0);
		} else if (model.equals("ClipGem19200")) {
			setGeometry(485, 2800, 170, 3200, 4, 4, 19200, 275, 0);
		} else if (model.equals("ClipGemLGL")) {
			setGeometry(400, 2400, 150, 3450, 4, 4, 19200, 240, 0);
		} else if (model.equals("MicroGem4X5")) {
			setGeometry(500, 2650, 700, 2100, 2, 2, 19200, 410, 1);
		} else if (model.equals("MicroGemLCD")) {
			setGeometry(900, 2200, 800, 1400, 2, 2, 19200, 410, 1);
		} else if (model.equals("TracGem")) {
			setGeometry(900, 2200, 700, 1300, 2, 2, 19200, 275, 1);
		} else if (model.equals("PaperGem")) {
			setGeometry(450, 2850, 400, 3300, 2, 2, 19200, 275, 1);
		} else if (model.equals("SigLite")) {
			setGeometry(400, 2400, 350, 950, 4, 0, 19200, 410, 0);
		} else if (model.equals("SignatureGemLCD4X3Old")) {
			setGeometry(500, 2650, 400, 2100, 4, 4, 19200, 410, 0);
			// This call replaces the defaults set at the top of the method, and every field it
			// writes takes the model-specific value.
			setSignalParams(0, 240, 128, 200, 1990, 240, 1300, 0, 0, 0, 0);
		} else if (model.equals("SignatureGemLCD4X3New")) {
			setGeometry(500, 2650, 400, 2100, 4, 4, 19200, 410, 0);
			setSignalParams(0, 240, 128, 240, 1955, 280, 1200, 0, 0, 0, 0);
		} else if (model.equals("SignatureGemLCD1X5Test")) {
			setGeometry(400, 2400, 350, 1050, 4, 4, 19200, 410, 0);
			setSignalParams(0, 240, 64, 100, 1850, 100, 650, 0, 0, 0, 0);
		} else if (model.equals("SignatureGemLCD1X5")) {
			setGeometry(400, 2400, 350, 1050, 4, 4, 19200, 410, 0);
			setSignalParams(0, 240, 64, 100, 1900, 0, 700, 0, 0, 0, 0);
		} else if (model.equals("SigLiteLCD4X5")) {
			setGeometry(500, 2600, 500, 2100, 4, 4, 38400, 410, 0);
			setSignalParams(0, 320, 240, 180, 2050, 120, 1520, 0, 0, 0, 0);
		} else if (model.equals("SignatureGemLCD4X5")) {
			setGeometry(500, 2600, 500, 2100, 4, 4, 38400, 410, 0);
			setSignalParams(0, 320, 240, 180, 2050, 120, 1520, 0, 0, 0, 0);
		} else if (model.equals("LCD1X5SE")) {
			setGeometry(400, 2400, 350, 1050, 4, 2, 115200, 410, 0);
			// The last four arguments set compression, packMode, defaultPackMode and deflate; only
			// the SE and color models give them nonzero values.
			setSignalParams(0, 240, 64, 100, 1850, 100, 600, 1, 6, 4, 0);
		} else if (model.equals("LCD1X5SENew")) {
			setGeometry(400, 2400, 350, 1050, 4, 2, 115200, 410, 0);
			// Differs from LCD1X5SE only in deflate, which is 1 here instead of 0.
			setSignalParams(0, 240, 64, 100, 1850, 100, 600, 1, 6, 4, 1);
		} else if (model.equals("LCD4X3SE")) {
			setGeometry(500, 2650, 400, 2100, 4, 2, 115200, 410, 0);
			setSignalParams(0, 240, 128, 200, 1930, 300, 1225, 1, 6, 4, 0);
		} else if (model.equals("LCD4X5SE")) {
			setGeometry(500, 2600, 500, 2100, 4, 2, 115200, 410, 0);
			setSignalParams(0, 320, 240, 180, 2050, 120, 1520, 1, 10, 8, 0);
		} else if (model.equals("LCD4X5SENew")) {
			setGeometry(500, 2600, 500, 2100, 4, 2, 115200, 410, 0);
			setSignalParams(0, 320, 240, 180, 2050, 120, 1520, 1, 10, 8, 1);
		} else if (model.equals("ClipGemHSB")) {
			setGeometry(495, 2677, 269, 3209, 2, 2, 38400, 275, 0);
		} else if (model.equals("SigGemColor57")) {
			setGeometry(300, 2370, 350, 1950, 4, 0, 115200, 410, 0);
			setSignalParams(0, 640, 480, 100, 1970, 100, 1500, 1, 127, 127, 1);
		} else if (model.equals("SigLiteColor43")) {
			setGeometry(300, 2040, 350, 1420, 4, 0, 115200, 410, 0);
			setSignalParams(0, 480, 272, 100, 1640, 100, 970, 1, 127, 127, 1);
		}
	}

	public final void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public final int getDataWidth() {
		return dataWidth;
	}

	public final int getDataHeight() {
		return dataHeight;
	}

	/**
	 * Argument names differ from their target fields: smoothing goes to minPressure, pendingLimit
	 * to maxPressure, and baudRate to minSignal. sampleIndex is reset to 0 on every call.
	 */
	private void setGeometry(int minX, int maxX, int minY, int maxY, int smoothing, int pendingLimit,
			int baudRate, int maxSignal, int resolution) {
		usableWidth = minX;
		usableHeight = maxX;
		this.minY = minY;
		this.maxY = maxY;
		minPressure = smoothing;
		maxPressure = pendingLimit;
		minSignal = baudRate;
		this.maxSignal = maxSignal;
		sampleIndex = 0;
		this.resolution = resolution;
		// Must run after the bounds are stored so the spans use the new values.
		computeDimensions();
	}

	private void computeDimensions() {
		// For ClipGem this gives 2800 - 485 = 2315 wide and 3200 - 170 = 3030 high.
		usableWidthRaw = usableHeight - usableWidth;
		usableHeightRaw = maxY - minY;
	}

	// The first argument is not used; rotation and pending are always reset to 0.
	private void setSignalParams(int steps, int lcdWidth, int lcdHeight, int lcdLeft,
			int lcdRight, int lcdTop, int lcdBottom, int compression, int packMode,
			int defaultPackMode, int deflate) {
		// Because of this, choosing any model other than "Custom" discards a rotation set earlier
		// through setRotation.
		rotation = 0;
		pending = 0;
		dataWidth = lcdWidth;
		dataHeight = lcdHeight;
		// dataBits, stopBits, parity and handshake take the lcdLeft, lcdRight, lcdTop and
		// lcdBottom arguments unchanged.
		dataBits = lcdLeft;
		stopBits = lcdRight;
		parity = lcdTop;
		handshake = lcdBottom;
		this.compression = compression;
		this.packMode = packMode;
		this.defaultPackMode = defaultPackMode;
		this.deflate = deflate;
	}
}
