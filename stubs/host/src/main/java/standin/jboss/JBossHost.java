/*
 * Stand-in for the JBoss application server (a host program, not served as a runnable server):
 * creates the MBean server with default domain "jboss" and its service controller, deploys the
 * MBeans that META-INF/jboss-service.xml names (register, create, start) and the session beans
 * that META-INF/ejb-jar.xml names (setSessionContext, ejbCreate), then calls, like a remote
 * client, the method of the bean's remote interface named on the command line with the string
 * arguments that follow, and prints what it returns.
 *
 * Usage: JBossHost operation [argument ...], e.g. "sync sample" or "dumpUDC udcs.xml sample".
 */
package standin.jboss;

import com.watchmark.common.exception.LocalizedException;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.SessionContext;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.system.ServiceController;
import org.jboss.system.ServiceControllerMBean;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class JBossHost {
	private JBossHost() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: JBossHost operation [argument ...]");
			System.exit(2);
		}
		MBeanServer server = MBeanServerFactory.createMBeanServer("jboss");
		server.registerMBean(new ServiceController(), ServiceControllerMBean.OBJECT_NAME);
		for (Element mbean : elements("META-INF/jboss-service.xml", "mbean")) {
			ObjectName name = new ObjectName(mbean.getAttribute("name"));
			server.registerMBean(Class.forName(mbean.getAttribute("code")).getDeclaredConstructor().newInstance(), name);
			server.invoke(name, "create", null, null);
			server.invoke(name, "start", null, null);
		}

		Element session = elements("META-INF/ejb-jar.xml", "session")[0];
		Object bean = Class.forName(text(session, "ejb-class")).getDeclaredConstructor().newInstance();
		bean.getClass().getMethod("setSessionContext", SessionContext.class).invoke(bean, sessionContext());
		bean.getClass().getMethod("ejbCreate").invoke(bean);

		Method operation = null;
		for (Method method : Class.forName(text(session, "remote")).getMethods())
			if (method.getName().equals(args[0]) && method.getParameterCount() == args.length - 1)
				operation = method;
		if (operation == null) {
			System.err.println("no remote method " + args[0] + " with " + (args.length - 1) + " arguments");
			System.exit(2);
		}
		try {
			print(bean.getClass().getMethod(operation.getName(), operation.getParameterTypes())
					.invoke(bean, (Object[]) Arrays.copyOfRange(args, 1, args.length)));
		} catch (InvocationTargetException e) {
			if (!(e.getCause() instanceof LocalizedException))
				throw e;
			System.err.println(e.getCause().getMessage());
			System.exit(1);
		}
	}

	/** A map one entry a line, an array one element a line, anything else as it prints. */
	private static void print(Object result) {
		if (result instanceof Map)
			for (Map.Entry entry : ((Map<?, ?>) new TreeMap((Map) result)).entrySet())
				System.out.println(entry.getKey() + ": " + entry.getValue());
		else if (result instanceof Object[])
			for (Object element : (Object[]) result)
				System.out.println(element);
		else
			System.out.println(result);
	}

	private static Element[] elements(String descriptor, String tag) throws Exception {
		InputStream in = JBossHost.class.getClassLoader().getResourceAsStream(descriptor);
		NodeList nodes = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(in).getElementsByTagName(tag);
		Element[] elements = new Element[nodes.getLength()];
		for (int i = 0; i < elements.length; i++)
			elements[i] = (Element) nodes.item(i);
		return elements;
	}

	private static String text(Element parent, String tag) {
		return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	/** The host offers no container services to the bean: each call says so. */
	private static SessionContext sessionContext() {
		return (SessionContext) Proxy.newProxyInstance(JBossHost.class.getClassLoader(), new Class[] { SessionContext.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("toString"))
							return "stand-in session context";
						throw new IllegalStateException("the stand-in host has no " + method.getName());
					}
				});
	}
}
