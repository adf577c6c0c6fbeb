package com.valvalia.kpi.mapping.ejb;

import com.watchmark.common.exception.LocalizedException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.EJBObject;

/**
 * Remote view of KPICacheAccessorBean. Every method also declares RemoteException, as remote
 * EJBObject methods must. Callers get an instance from KPICacheAccessorHome.create().
 */
public interface KPICacheAccessor
	extends EJBObject {

	/**
	 * This method synchronizes the kpiCache
	 * @return HashMap of WmCalcField.descriptiveString as key, and
	 * action as the value.
	 * @throws LocalizedException
	 */
	public HashMap sync(String instanceName) throws
		LocalizedException, RemoteException;

	public int dumpUDC(String udcSet, String instanceName) throws
		LocalizedException, IOException, RemoteException;

	public String[] loadUDC(String inputFile, String modifiedBy, String instanceName) throws
		LocalizedException, IOException, RemoteException;

	public String[] validateLoadmap(String instanceName) throws
		LocalizedException, RemoteException;
}
