// Stand-in, written for this project, for JBoss 4.0.2's EAR deployer (org.jboss.deployment.EARDeployer
// in jboss.jar, which no registry serves): accepts .ear and adds the modules named in
// META-INF/application.xml as sub-deployments; the MainDeployer deploys them with their own deployers.
package org.jboss.deployment;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Accepts paths ending in .ear or .ear/ and, in init, reads the ear's own
 * META-INF/application.xml, with external entities read as empty input. Each module's web, ejb,
 * java or connector entry becomes a DeploymentInfo whose parent is the ear: a njar URL into a
 * packed ear, or a file under an unpacked one. A web module also takes its context-root, and an
 * ear without the file gets none.
 */
public class EARDeployer extends SubDeployerSupport implements EARDeployerMBean {

    private static final String[] MODULE_TYPES = {"web", "ejb", "java", "connector"};

    public EARDeployer() {
        setSuffixes(new String[] {".ear"});
        setRelativeOrder(RELATIVE_ORDER_600);
    }

    public boolean accepts(DeploymentInfo di) {
        String file = di.url.getFile().toLowerCase();
        return file.endsWith(".ear") || file.endsWith(".ear/");
    }

    public void init(DeploymentInfo di) throws DeploymentException {
        super.init(di);
        try {
            // findResource: the ear's own application.xml, never one seen through a parent loader
            URL xml = di.localCl.findResource("META-INF/application.xml");
            if (xml == null) {
                log.debug("No META-INF/application.xml in " + di.url);
                return;
            }
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            URLConnection con = xml.openConnection();
            con.setUseCaches(false);
            InputStream in = con.getInputStream();
            Element root;
            try {
                root = builder.parse(in).getDocumentElement();
            } finally {
                in.close();
            }
            for (Node m = root.getFirstChild(); m != null; m = m.getNextSibling()) {
                if (!"module".equals(m.getNodeName())) {
                    continue;
                }
                for (int i = 0; i < MODULE_TYPES.length; i++) {
                    Element type = child(m, MODULE_TYPES[i]);
                    if (type == null) {
                        continue;
                    }
                    if (i == 0) {
                        DeploymentInfo sub = addModule(di, text(child(type, "web-uri")));
                        sub.webContext = text(child(type, "context-root"));
                    } else {
                        addModule(di, text(type));
                    }
                }
            }
        } catch (DeploymentException e) {
            throw e;
        } catch (Exception e) {
            throw new DeploymentException("Cannot read META-INF/application.xml of " + di.url, e);
        }
    }

    /** Only the modules listed in application.xml are deployed, not every nested archive. */
    protected void processNestedDeployments(DeploymentInfo di) {
    }

    private DeploymentInfo addModule(DeploymentInfo di, String entry) throws Exception {
        URL url;
        if (di.isDirectory) {
            url = new File(new File(di.localUrl.getFile()), entry).toURL();
        } else {
            url = new URL("njar:" + di.localUrl + "^/" + entry);
        }
        DeploymentInfo sub = new DeploymentInfo(url, di, getServer());
        log.debug("Added module " + url);
        return sub;
    }

    private static Element child(Node parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }
}
