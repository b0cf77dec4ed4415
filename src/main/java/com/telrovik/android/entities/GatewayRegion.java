package com.telrovik.android.entities;

import java.util.Comparator;

/**
 * A pair of gateway and its regional name
 */
public class GatewayRegion {

	private String m_id;

	private String m_name;

	private String m_code;

	/**
	 * Creates a new GatewayRegion instance based on the given parameters
	 * 
	 * @param i_id
	 *            the gateway server id
	 * @param i_name
	 *            the readable english name of the gateway server
	 * @param i_code
	 *            the gateway code
	 */
	public GatewayRegion(String i_id, String i_name, String i_code) {
		m_code = i_code;
		m_id = i_id;
		m_name = i_name;
	}

	/**
	 * returns the gateway server id
	 * 
	 * @return the gateway server id
	 */
	public String getGatewayId() {
		return m_id;
	}

	/**
	 * returns the readable english name of the gateway server, made of
	 * colon-separated parts
	 * 
	 * @return the gateway readable name
	 */
	public String getGatewayName() {
		return m_name;
	}

	/**
	 * returns the gateway code
	 * 
	 * @return the gateway code
	 */
	public String getGatewayCode() {
		return m_code;
	}

	/**
	 * a comparator used to sort the gateway servers by their readable name (in
	 * alphabetical order)
	 */
	static class GatewayRegionComparator implements Comparator {

		/**
		 * Compares names of the form a:b:c part by part. Names that are
		 * missing or don't have three parts compare as equal, and before all
		 * others.
		 */
		public int compare(Object i_gw1, Object i_gw2) {
			// Null arguments, or two empty names, compare as 0. Collections.sort is stable, so
			// such entries keep their input order.
			int result = 0;
			if (i_gw1 == null || i_gw2 == null) {
				return result;
			}
			if ((((GatewayRegion) i_gw1).getGatewayName() == null
					|| ((GatewayRegion) i_gw1).getGatewayName().length() == 0)
					&& (((GatewayRegion) i_gw2).getGatewayName() == null
					|| ((GatewayRegion) i_gw2).getGatewayName().length() == 0)) {
				return result;
			}
			String[] name_1 = this
					.splitEntry(((GatewayRegion) i_gw1).getGatewayName());
			String[] name_2 = this
					.splitEntry(((GatewayRegion) i_gw2).getGatewayName());

			if (name_1 != null && name_2 != null) {
				// Compares the parts in turn with case-sensitive String.compareTo. For example,
				// "Europe:France:Paris" sorts before "Europe:Germany:Berlin" because of the second
				// part.
				result = name_1[0].compareTo(name_2[0]) != 0 ? name_1[0]
						.compareTo(name_2[0]) : name_1[1].compareTo(name_2[1]) != 0 ? name_1[1]
						.compareTo(name_2[1]) : name_1[2].compareTo(name_2[2]);
			} else {
				result = (name_1 == null ? 0 : 1) - (name_2 == null ? 0 : 1);
			}

			return result;
		}

		/**
		 * Splits a gateway name at its first two colons into three parts,
		 * or returns null if it has fewer than two colons.
		 */
		private String[] splitEntry(String i_gatewayName) {
			String[] elements = null;
			int endIndx, startIndex;
			// Only the first two colons split. "a:b:c:d" gives {"a", "b", "c:d"}, and "a:b" gives
			// null.
			endIndx = i_gatewayName == null ? -1 : i_gatewayName.indexOf(':');
			if (endIndx < 0) {
				return elements;
			}
			startIndex = i_gatewayName.indexOf(':', endIndx + 1);
			if (startIndex < 0) {
				return elements;
			}

			elements = new String[3];
			elements[0] = i_gatewayName.substring(0, endIndx);
			elements[1] = i_gatewayName.substring(endIndx + 1, startIndex);
			elements[2] = i_gatewayName.substring(startIndex + 1,
					i_gatewayName.length());

			return elements;
		}

	}

	/**
	 * A comparator to sort the system Gateway by their readable name (in
	 * alphabetical order)
	 */
	public final static Comparator DEFAULT_ORDER = new GatewayRegionComparator();

}
