/*
 * Runs the web app (src/main/webapp with its WEB-INF/web.xml) in Jetty 9.4, started by
 * bin/webapp.sh. The compiled classes given are the web app's WEB-INF/classes: they are scanned for
 * @WebServlet/@WebListener/@WebFilter and loaded from the class path this JVM runs with. Sign-in: a
 * HashLoginService (realm "pq") with the users file given. JNDI (jetty-plus): the names of the server's
 * folders that APIAuthenticationUtil looks up, as the server defines them: userDir (the user folder given),
 * serverName (given) and serverConfig (<userDir>/servers/<serverName>, which holds server.xml).
 * Usage: WebAppServer <port> <webapp dir> <classes dir> <users file> <user dir> <server name>
 */
package stubs.jetty;

import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

public class WebAppServer {

	public static void main(String[] args) throws Exception {
		final Resource classes = Resource.newResource(new java.io.File(args[2]).getCanonicalFile());
		Server server = new Server(Integer.parseInt(args[0]));
		String userDir = new java.io.File(args[4]).getCanonicalPath();
		new EnvEntry("userDir", userDir);
		new EnvEntry("serverName", args[5]);
		new EnvEntry("serverConfig", userDir + "/servers/" + args[5]);

		HashLoginService users = new HashLoginService("pq", args[3]);
		server.addBean(users);

		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath("/");
		webapp.setResourceBase(args[1]);
		webapp.setParentLoaderPriority(true);
		webapp.getSecurityHandler().setLoginService(users);
		webapp.setConfigurations(new Configuration[] {
				new WebInfConfiguration() {
					@Override
					protected List<Resource> findClassDirs(WebAppContext context) {
						return Collections.singletonList(classes);
					}
				},
				new WebXmlConfiguration(), new MetaInfConfiguration(), new FragmentConfiguration(),
				new EnvConfiguration(), new PlusConfiguration(), new AnnotationConfiguration(),
				new JettyWebXmlConfiguration() });
		server.setHandler(webapp);
		server.setStopAtShutdown(true);
		server.start();
		server.join();
	}
}
