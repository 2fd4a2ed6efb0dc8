/*
 * Finds a readable kernel charge counter file by trying a fixed list of /sys paths in order. It
 * returns the first file whose contents parse to a positive integer, or null when none does.
 * readChargeCounter does the reading for each candidate into a buffer the caller supplies.
 */
package com.talnezo.batterypro;

import android.util.Log;

import com.talnezo.addon.AddonUtils;

import java.io.File;
import java.io.FileInputStream;

/**
 * Battery helpers, beside the add-on helpers it inherits: locates and reads a kernel battery
 * charge counter file under /sys.
 */
public class BatteryUtils extends AddonUtils {
	private final static String logTag = BatteryUtils.class.getSimpleName();

	public final static String[] chargeCounterPaths = new String[] {
		"/sys/devices/platform/cpcap_battery/power_supply/battery/charge_counter",
		"/sys/class/power_supply/battery/charge_counter",
	};

	/**
	 * Returns -1 on any failure. That covers a missing file, a read of zero bytes and text that is
	 * not a base-10 integer. It reads at most buf.length bytes.
	 */
	public static int readChargeCounter(File file, byte[] buf) {
		try {
			FileInputStream is = new FileInputStream(file);
			try {
				int count = is.read(buf);
				if (count > 0) {
					// Decodes the whole buffer rather than just count bytes; trim strips the zero
					// bytes left in a fresh buffer along with any newline.
					String str = new String(buf);
					return Integer.parseInt(str.trim(), 10);
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.e(logTag,"readBatteryChargeFromFile error",e);
		}
		return -1;
	}

	public static File findChargeCounterFile() {
		for (String fname: chargeCounterPaths) {
			File f = new File(fname);
			if (f.canRead()) {
				// A fresh 16-byte buffer is used for each candidate.
				int level = readChargeCounter(f, new byte[16]);
				if (level > 0) {
					Log.i(logTag,"chargeCounterFile = " + f.getAbsolutePath());
					return f;
				} else {
					Log.w(logTag,"chargeCounterFile = " + f.getAbsolutePath() + " returns " + level);
				}
			}
		}
		return null;
	}
 
}
