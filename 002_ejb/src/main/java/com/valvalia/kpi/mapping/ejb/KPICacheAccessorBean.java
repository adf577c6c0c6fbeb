/*
 * Gives remote clients a session bean in front of a JMX service. ejbCreate looks up the service on
 * the JBoss MBean server by its object name and stores a proxy in the mbean field. Each business
 * method passes its arguments to that proxy. Checked exceptions from the proxy are logged and then
 * rethrown unchanged. sync also turns the keys of its result map into plain strings.
 */
package com.valvalia.kpi.mapping.ejb;

import com.valvalia.kpi.mapping.mbean.KPICacheServiceMBean;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.logging.LogHelper;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanServerLocator;

public class KPICacheAccessorBean
	implements SessionBean {

	/**
	 * Only ejbCreate sets this field, and every business method uses it, so those methods need
	 * ejbCreate to have succeeded first.
	 */
	KPICacheServiceMBean mbean;
	private static final Logger trace = LogHelper.getLogger(KPICacheAccessorBean.class);

	/**
	 * This method synchronizes the kpiCache
	 * @return HashMap of WmCalcField.descriptiveString as key, and
	 * action as the value.
	 * @throws LocalizedException
	 */
	public HashMap sync(String instanceName)
		throws LocalizedException {
		try {
			HashMap results = mbean.sync(instanceName);

			// Builds a new map that keeps each value and replaces each WmCalcField key with its
			// descriptiveString(). If two fields give the same string, they merge into one entry,
			// and the value of the one iterated last wins. A key that is not a WmCalcField fails
			// the cast.
			HashMap convertedResults = new HashMap(results.size());
			Iterator iterator = results.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				convertedResults.put(((WmCalcField) entry.getKey()).descriptiveString(), entry.getValue());
			}
			return convertedResults;
		} catch (LocalizedException e) {
			trace.error(e);
			throw e;
		}
	}

	public int dumpUDC(String udcset, String instanceName)
		throws LocalizedException, IOException, RemoteException {
			try {
				return mbean.dumpUDC(udcset, instanceName);
			} catch (LocalizedException e) {
				trace.error(e);
				throw e;
			} catch (IOException e) {
				trace.error(e);
				throw e;
			}
	}
	public String[] loadUDC(String inputFile, String modifiedBy, String instanceName)
		throws LocalizedException, IOException, RemoteException {
			try {
				return mbean.loadUDC(inputFile, modifiedBy, instanceName);
			} catch (LocalizedException e) {
				trace.error(e);
				throw e;
			} catch (IOException e) {
				trace.error(e);
				throw e;
			}
	}

	/*
	 * This method validates the load map of the given data source
	 */
	public String[] validateLoadmap(String instanceName)
		throws LocalizedException {
		try {
			return mbean.validateLoadmap(instanceName);
		} catch (LocalizedException e) {
			trace.error(e);
			throw e;
		}
	}
	public void setSessionContext(SessionContext context) {
		ctx = context;
	}

	SessionContext ctx;
	public void ejbRemove() throws EJBException, RemoteException {
	}
	public void ejbActivate() throws EJBException, RemoteException {
	}
	public void ejbPassivate() throws EJBException, RemoteException {
	}
	public void ejbCreate() throws EJBException {
		ObjectName jmxObjectName;
		MBeanServer server;
		try {
			// This name has to match the name the service is registered under. Any failure while
			// building the name, finding the server or creating the proxy is turned into an
			// EJBException that carries only the original message.
			jmxObjectName = new ObjectName("valvalia.com:name=KPICacheService,service=KPICacheService");
			server = MBeanServerLocator.locateJBoss();
			mbean = (KPICacheServiceMBean)MBeanProxy.get(KPICacheServiceMBean.class, jmxObjectName, server);
		}
		catch (Exception e) {
			trace.error("Failed to locate KPI Service", e);
			throw new EJBException("Failed to locate KPI Service: " + e.getMessage());
		}
		// A null proxy returned without an exception is also treated as a failed lookup.
		if (mbean == null) {
			trace.error("No KPI Service found");
			throw new EJBException("Can't locate KPI Service");
		}
	}

	private static final long serialVersionUID = 8158239879237548636L;
}
