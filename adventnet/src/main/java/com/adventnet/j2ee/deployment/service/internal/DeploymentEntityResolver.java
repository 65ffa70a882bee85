package com.adventnet.j2ee.deployment.service.internal;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the DTDs of applicationinfo.xml and module.xml to the copies shipped beside this
 * class; a system id is matched by its last path part ("applicationinfo.dtd", "module.dtd").
 * Any other entity is left to the parser.
 */
public class DeploymentEntityResolver implements EntityResolver {

    public InputSource resolveEntity(String publicId, String systemId) {
        if (systemId == null) {
            return null;
        }
        String name = systemId.substring(systemId.lastIndexOf('/') + 1);
        if (!name.equals("applicationinfo.dtd") && !name.equals("module.dtd")) {
            return null;
        }
        InputStream in = DeploymentEntityResolver.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        InputSource source = new InputSource(in);
        source.setPublicId(publicId);
        source.setSystemId(systemId);
        return source;
    }
}
