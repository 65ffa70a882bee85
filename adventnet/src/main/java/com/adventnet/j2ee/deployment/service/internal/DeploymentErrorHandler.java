package com.adventnet.j2ee.deployment.service.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Handles Exception when parsing the deployment descriptor files.
 */
public class DeploymentErrorHandler implements ErrorHandler {

    //Logger
    private Logger log;
    
    /**
     * Creates a new instance of Handler
     */
    public DeploymentErrorHandler() {
	// The logger is named after the runtime class, so subclasses log under their own names.
	log = Logger.getLogger(this.getClass().getName());
    }
    
    /**
     * Receive notification of a recoverable parser error.
     * @param exception The error information encapsulated in a SAX parse exception.
     * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     */
    public void error(SAXParseException exception) throws org.xml.sax.SAXException {
	// A parser may not know the document's location, so a fixed label stands in for a null system
	// id.
	String systemId = (exception.getSystemId() == null) ? "SystemId Unknown" : exception.getSystemId();
        String location = systemId +  "; Line " + exception.getLineNumber() + "; Column " + exception.getColumnNumber() + "; ";
        log.severe(location);
        // Throwing here turns recoverable errors, such as validity errors, into a stopped parse
        // like fatal ones. The message carries the location prefix, then the parser's text on a
        // new line.
        throw new SAXException(location + System.getProperty("line.separator") + exception.getMessage());	
    }

    /**
     * Receive notification of a non-recoverable parser error.
     * @param exception The error information encapsulated in a SAX parse exception.
     * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     */
    public void fatalError(SAXParseException exception) throws org.xml.sax.SAXException {
       String systemId = (exception.getSystemId() == null) ? "SystemId Unknown" : exception.getSystemId();
        String location =  systemId + "; Line " + exception.getLineNumber() + "; Column " + exception.getColumnNumber() + "; ";
        log.severe(location);
        throw new SAXException(location + System.getProperty("line.separator") + exception.getMessage());
    }

    /**
     * Receive notification of a parser warning.
     * @param exception The warning information encapsulated in a SAX parse exception.
     * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     */
    public void warning(SAXParseException exception) throws org.xml.sax.SAXException {
	String systemId = (exception.getSystemId() == null) ? "SystemId Unknown" : exception.getSystemId();
      // Warnings are only logged. Returning normally lets parsing go on.
      log.log(Level.WARNING, "{0}; Line {1}; Column {2}; ", new Object[] {systemId, new Integer(exception.getLineNumber()), new Integer(exception.getColumnNumber())});
	log.log(Level.WARNING, "Parser warning: {0}", exception.getMessage());
    }    
}
