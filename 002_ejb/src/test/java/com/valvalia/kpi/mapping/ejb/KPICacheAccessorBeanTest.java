/*
 * Gives each test its own JMX MBeanServer with default domain "jboss" and a JBoss
 * ServiceController. It checks that the session bean's ejbCreate finds the KPICacheService
 * registered under the name from META-INF/jboss-service.xml, and that a call through the bean
 * returns the service's own result. Without that registration, ejbCreate throws EJBException.
 */
package com.valvalia.kpi.mapping.ejb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.valvalia.kpi.mapping.mbean.KPICacheService;

import javax.ejb.EJBException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.system.ServiceController;
import org.jboss.system.ServiceControllerMBean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The session bean finds the KPI cache service in the JBoss MBean server and forwards to it.
 */
public class KPICacheAccessorBeanTest {
	private MBeanServer server;

	@Before
	public void createServer() throws Exception {
		server = MBeanServerFactory.createMBeanServer("jboss");
		server.registerMBean(new ServiceController(), ServiceControllerMBean.OBJECT_NAME);
	}

	@After
	public void releaseServer() {
		// Releasing removes the server from MBeanServerFactory's list, so the next test's server
		// is the only one registered there.
		MBeanServerFactory.releaseMBeanServer(server);
	}

	@Test
	public void beanForwardsToTheDeployedService() throws Exception {
		// The object name is read from the first mbean element of the deployment descriptor, so
		// the test registers the service under the name it is deployed with.
		Element mbean = (Element) DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
				.parse(getClass().getResourceAsStream("/META-INF/jboss-service.xml")).getElementsByTagName("mbean").item(0);
		ObjectName name = new ObjectName(mbean.getAttribute("name"));
		KPICacheService service = new KPICacheService();
		server.registerMBean(service, name);
		// The service is brought up with create and then start, the order in which it is deployed.
		server.invoke(name, "create", null, null);
		server.invoke(name, "start", null, null);

		KPICacheAccessorBean bean = new KPICacheAccessorBean();
		bean.ejbCreate();
		assertArrayEquals(service.validateLoadmap("bean"), bean.validateLoadmap("bean"));
	}

	@Test
	public void ejbCreateFailsWithoutTheService() {
		try {
			// This server has only the ServiceController, so the bean has no service to find.
			new KPICacheAccessorBean().ejbCreate();
			fail("created without a service");
		} catch (EJBException expected) {
		}
	}
}
