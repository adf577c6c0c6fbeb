/*
 * Pairs an array of UDCImpExpData records with an array of FieldTechnologyData records, so both
 * travel together as one serializable bean.
 */
package com.valvalia.kpi.mapping.service;

import java.io.Serializable;

public class UDCImpExpSet implements Serializable
{
	/**
	 * The getters and setters pass the array reference itself, so callers share the stored array.
	 */
	private UDCImpExpData[] udcData;
	
	private FieldTechnologyData[] technologyData;

	public FieldTechnologyData[] getTechnologyData() {
		return technologyData;
	}

	public void setTechnologyData(FieldTechnologyData[] technologyData) {
		this.technologyData = technologyData;
	}

	public UDCImpExpData[] getUdcData() {
		return udcData;
	}

	public void setUdcData(UDCImpExpData[] udcData) {
		this.udcData = udcData;
	}
}
