/*
 * Holds gateway regions sorted by GatewayRegion.DEFAULT_ORDER, which orders names of the form
 * a:b:c part by part. The string constructor parses each "&gateway=" token into a GatewayRegion
 * from its id:, name: and code: fields and sorts once at the end. addRegion re-sorts after each
 * insert, and lookups and removal match by exact gateway id.
 */
package com.telrovik.android.entities;

import com.telrovik.android.utils.TokenizingUtils;

import java.util.Collections;
import java.util.Vector;

public class GatewayRegionList {

	private Vector m_gatewayRegion;

	public GatewayRegionList() {
		m_gatewayRegion = new Vector();

	}

	public GatewayRegionList(String i_regions) {
		this.m_gatewayRegion = new Vector();
		// A null result leaves the list empty; empty tokens are skipped below.
		Vector regionsData = TokenizingUtils.ExtractTokensOnly(i_regions,
				"&gateway=");

		if (regionsData == null) {
			return;
		}
		for (int i = 0; i < regionsData.size(); i++) {
			String gatewayRegion = (String) regionsData.elementAt(i);
			if (gatewayRegion == null || gatewayRegion.length() == 0) {
				continue;
			}

			String id = TokenizingUtils.ExtractSingleField(gatewayRegion,
					"id:", ";");
			String name = TokenizingUtils.ExtractSingleField(gatewayRegion,
					"name:", ";");
			String code = TokenizingUtils.ExtractSingleField(gatewayRegion,
					"code:", ";");

			m_gatewayRegion.addElement(new GatewayRegion(id, name, code));
		}
		Collections.sort(m_gatewayRegion, GatewayRegion.DEFAULT_ORDER);
	}

	public GatewayRegion[] getGatewayRegionsArray() {
		GatewayRegion[] regions;
		if (m_gatewayRegion == null) {
			regions = null;
		} else {
			regions = new GatewayRegion[m_gatewayRegion.size()];
			// Returns a copy in the current sorted order; changing the array does not change the
			// list.
			m_gatewayRegion.copyInto(regions);
		}
		return regions;
	}

	/**
	 * Returns the live Vector, so elements added through it skip the sorting that addRegion does.
	 */
	public Vector getGatewayRegionsVector() {
		return m_gatewayRegion;
	}

	protected void addRegion(GatewayRegion i_gatewayRegion) {

		if (m_gatewayRegion == null) {
			m_gatewayRegion = new Vector();
			m_gatewayRegion.add(i_gatewayRegion);
		} else {
			if (getSize() == 0) {
				m_gatewayRegion.add(i_gatewayRegion);
			} else {
				// The new region is appended, then the list is sorted with it.
				m_gatewayRegion.add(i_gatewayRegion);
				Collections.sort(m_gatewayRegion, GatewayRegion.DEFAULT_ORDER);
			}
		}
	}

	protected GatewayRegion removeRegion(String i_gwId) {
		GatewayRegion gwRegion = null;
		// The loop stops after the first match, once gwRegion is non-null; null comes back when no
		// region has the id.
		for (int i = 0; i < m_gatewayRegion.size() & gwRegion == null; i++) {
			if (i_gwId.compareTo(((GatewayRegion) m_gatewayRegion.elementAt(i))
					.getGatewayId()) == 0) {
				gwRegion = (GatewayRegion) m_gatewayRegion.elementAt(i);
				m_gatewayRegion.removeElementAt(i);
			}
		}
		return gwRegion;
	}

	public GatewayRegion getRegion(String i_gwId) {
		GatewayRegion gwRegion = null;
		for (int i = 0; i < m_gatewayRegion.size() & gwRegion == null; i++) {
			if (i_gwId.compareTo(((GatewayRegion) m_gatewayRegion.elementAt(i))
					.getGatewayId()) == 0) {
				gwRegion = (GatewayRegion) m_gatewayRegion.elementAt(i);
			}
		}
		return gwRegion;
	}

	public int getSize() {
		return m_gatewayRegion.size();
	}

	public void removeAllElements() {
		m_gatewayRegion.removeAllElements();

	}

}
