package com.gallavo.geogate.updater;

/**
 * Utility class for any Bit Operation.
 *
 */
public class BitOpUtil {

	/**
	 * flag 가 Set 되어있는지 알아냄
	 * @return flag Set Flag.
	 */
	public static boolean flagSet(int target, int flag) {
		if ((target & flag) == flag) {
			return true;
		} else {
			return false;
		}
	}

}
