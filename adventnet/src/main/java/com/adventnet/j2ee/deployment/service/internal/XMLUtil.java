/*
 * Parses and validates XML deployment descriptors read from streams, extracted directories or
 * archives. Every read goes through one of two parsers: parseXML, which refuses external entities
 * and DTD loading, or validateXML, which validates against a DTD and routes entity lookups to
 * DeploymentEntityResolver. Names come from META-INF/applicationinfo.xml or META-INF/module.xml
 * through getTextValue. Archive readers return the root element, and validateDescriptor logs
 * failures before rethrowing them.
 */
package com.adventnet.j2ee.deployment.service.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This file provides all required functionalities for XML parsing
 */
public class XMLUtil {
    private static Logger log = Logger.getLogger(XMLUtil.class.getName());

    /** parse and give the whole inputstream as xml element */
    public static Element parseXML(InputStream inp) throws Exception {
        DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Entity references stay in the tree as reference nodes rather than being replaced by
        // their replacement text.
        parser.setExpandEntityReferences(false);
        DocumentBuilder builder = parser.newDocumentBuilder();
        InputSource is = new InputSource(inp);
        Document doc = builder.parse(is);
        return doc.getDocumentElement();
    }

    /** parse and give the whole inputstream as xml element with validation */
    public static Element validateXML(InputStream inp) throws Exception {
        DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
        // With validation on, the document's DTD must be read, so unlike parseXML this method
        // leaves external parameter entities and DTD loading at their defaults.
        parser.setValidating(true);
        // the DTD is still needed for validation, but external general entities are not
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        DocumentBuilder builder = parser.newDocumentBuilder();
        // DTD and entity lookups go through DeploymentEntityResolver, and validation errors and
        // warnings are reported to DeploymentErrorHandler, so whether a validity error aborts the
        // parse depends on that handler.
        builder.setEntityResolver(new DeploymentEntityResolver());
        builder.setErrorHandler(new DeploymentErrorHandler());

        InputSource is = new InputSource(inp);
        Document doc = builder.parse(is);
        return doc.getDocumentElement();
    }

    /** Get element without extracting the compressed file */
    public static Element getXMLWithoutExtracting( File compressedFile, String entryName)
            throws Exception {
        // Returns null when the entry is absent. entryName must use '/' separators, as archive
        // entry names do.
        // Closing the jar also closes the entry stream when parsing fails.
        try (JarFile jf = new JarFile(compressedFile)) {
            ZipEntry entry = jf.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            InputStream is = jf.getInputStream(entry);
            Element el = parseXML(is);
            is.close();
            return el;
        }
    }
    
    /**
     * Gets the application name by reading the name element from
     * applicationinfo.xml
     */
    public static String getApplicationName(File extractedEEARFile)
            throws Exception {
        // Builds the path with the platform separator, e.g. /tmp/app becomes
        // /tmp/app/META-INF/applicationinfo.xml on Unix; a missing file throws
        // FileNotFoundException.
        File applicationInfo = new File(extractedEEARFile, "META-INF"
                + File.separator + "applicationinfo.xml");
        try (InputStream is = new FileInputStream(applicationInfo)) {
            Element element = validateXML(is);
            // getTextValue searches every descendant named name in document order, so the first
            // such element anywhere in the descriptor wins, not only a direct child of the root.
            return getTextValue(element, "name");
        }
    }

    /** Gets the module name by reading the name element from module.xml */
    public static String getModuleName(File extractedEARFile) throws Exception {
        File module = new File(extractedEARFile, "META-INF" + File.separator
                + "module.xml");
        try (InputStream is = new FileInputStream(module)) {
            Element element = validateXML(is);
            return getTextValue(element, "name");
        }
    }

    /** I/p: <tag>Value</tag>, So value="Value". 
     * If <tag></tag> then value is null */
    public static String getTextValue(Element el){
        // Only the first child is read: <name> App </name> gives App, <name/> has no child and
        // gives null, and <name><x/></name> also gives null because an element's node value is
        // null.
        Node t = el.getFirstChild();
        if(t == null){
            return null;
        }
        String value = t.getNodeValue();
        
        if(value == null){
            return null;
        }
        
        return value.trim();
    }

    public static String getTextValue(Element el, String tagName) {
        // Matches are descendants in document order; only the first is used, and null is returned
        // when there is none.
        NodeList list = el.getElementsByTagName(tagName);
        if (list.getLength() != 0) {
            Element element = (Element) list.item(0);
            return getTextValue(element);
        }
        return null;
    }
    
        
    public static Element validateDescriptor(File eear) throws Exception{
        // Archive entry names use '/' on every platform, so this name is fixed rather than built
        // with File.separator.
        String xmlfileName="META-INF/applicationinfo.xml";
        
        try (JarFile jf= new JarFile(eear))
        {
            ZipEntry entry=jf.getEntry(xmlfileName);
            if(entry==null)
            {
                String msg="Deployment Descriptor "+xmlfileName+" not found in "+eear;
                // This not-found exception is raised inside the try, so the catch below logs it
                // too before it propagates.
                throw new Exception(msg);
            }
            InputStream is = jf.getInputStream(entry);
            Element el= validateXML(is);
            is.close();
            return el;
        }
        catch(Exception ex)
        {
            log.log(Level.SEVERE,"Error while validating file {0} present in {1}",new Object[]{xmlfileName,eear});
            log.log(Level.SEVERE,ex.getMessage(),ex);
            throw(ex);
        }
    }
    
    public static Element validateDescriptor(URL url) throws Exception{
        String xmlfileName="META-INF/applicationinfo.xml";
        
        // The archive is read as a stream from the URL, one entry at a time in stored order, with
        // no random access as JarFile gives.
        ZipInputStream zis = new ZipInputStream(url.openStream());

        ZipEntry ze = zis.getNextEntry();

        while (ze != null) {

            String name = ze.getName();
            if(name.equals(xmlfileName)){
                try
                {
                    // The zip stream is positioned at the start of the matching entry and reports
                    // end of input at the entry's end, so the parser reads only this descriptor.
                    Element el= validateXML(zis);
                    zis.close();
                    return el;
                }
                catch(Exception ex)
                {
                    zis.close();
                    log.log(Level.SEVERE,"Error while validating file {0} present in {1}",new Object[]{xmlfileName,url});
                    log.log(Level.SEVERE,ex.getMessage(),ex);
                    throw(ex);
                }
            }
            ze = zis.getNextEntry();
        }     
        
        zis.close();
        String msg="Deployment Descriptor "+xmlfileName+" not found in "+url;
        throw new Exception(msg);
    }

    
}
