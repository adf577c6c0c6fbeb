/*
 * Home interface whose create() gives clients a remote KPICacheAccessor to call.
 */
package com.valvalia.kpi.mapping.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface KPICacheAccessorHome
	extends EJBHome {

	public abstract KPICacheAccessor create() throws CreateException, RemoteException;

}
