package net.sf.alredor.extension.mojo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Maven mojo that writes two files. The first is a catalog of PUBLIC entries mapping each schema's
 * targetNamespace to its file name. The second is an XSD holding one import per namespace found in
 * the "schemas" subdirectory.
 */
@Mojo(name = "catalog")
public class CatalogMaker extends AbstractMojo
{
    /**
     * Output catalog file.
     */
    @Parameter(required = true)
    private File outputFile;

    /**
     * Output XSD file in which only the XSD imports are written.
     */
    @Parameter(required = true)
    private File outputXsdAllImportFile;

    /**
     * Directory of XML schemas.
     */
    @Parameter(required = true)
    private File schemasDirectory;

    /**
     * Execute method.
     */
    public void execute() throws MojoExecutionException
    {
        // extract WXS files from schema directory declared in maven POM
        File out = this.outputFile;
        if (!out.getAbsoluteFile().exists())
        {
            // FileWriter cannot create missing parent directories, so they are made first.
            out.getParentFile().mkdirs();
        }
        FileWriter w = null;

        try
        {
            // Opening the writer truncates any existing catalog. The project directory entries are
            // written first, then the "schemas" subdirectory entries.
            w = new FileWriter(out);

            // write all XSD files from project directory
            addCatalogEntry(w, this.schemasDirectory, true);

            // write all XSD files from project schemas directory
            addCatalogEntry(w, new File(schemasDirectory.getAbsolutePath()
                    + "/" + "schemas"), false);
        }
        catch (IOException e)
        {
            throw new MojoExecutionException("IO Exception ", e);
        }
        catch (ParserConfigurationException e)
        {
            throw new MojoExecutionException("ParserConfigurationException ", e);
        }
        catch (SAXException e)
        {
            throw new MojoExecutionException("SAXException ", e);
        }
        finally
        {
            // A failure while closing, such as a last flush to a full disk, fails the build.
            if (w != null)
            {
                try
                {
                    w.close();
                }
                catch (IOException e)
                {
                    throw new MojoExecutionException("IO Exception ", e);
                }
            }
        }

        // create WXS file for XSD.import top-level from other XSD files
        Writer wXsd = null;
        File outXsd = this.outputXsdAllImportFile;
        try
        {
            if (!outXsd.getAbsoluteFile().exists())
            {
                outXsd.getParentFile().mkdirs();
            }

            if (outXsd != null)
            {
                // Written in UTF-8, the encoding its header declares.
                wXsd = new OutputStreamWriter(new FileOutputStream(outXsd), StandardCharsets.UTF_8);
            }
            // The header, imports and closing tag must be written in this order to form one schema
            // element. With a null writer all three steps write nothing.
            initWxsd(wXsd);

            // write all XSD files from project schemas directory
            addXsdEntry(wXsd, new File(schemasDirectory.getAbsolutePath()
                    + "/" + "schemas"), false);

            closeWxsd(wXsd);
        }
        catch (IOException e)
        {
            throw new MojoExecutionException("IO Exception ", e);
        }
        catch (ParserConfigurationException e)
        {
            throw new MojoExecutionException("ParserConfigurationException ", e);
        }
        catch (SAXException e)
        {
            throw new MojoExecutionException("SAXException ", e);
        }
        finally
        {
            if (wXsd != null)
            {
                try
                {
                    wXsd.close();
                }
                catch (IOException e)
                {
                    throw new MojoExecutionException("IO Exception ", e);
                }
            }
        }
    }

    /**
     * Add XSD Schema entry.
     * 
     * @param writer
     *            The <code>FileWriter</code> with the XSD Schema catalog.
     * @param schemaDirectoryParam
     *            The XSD Schema directory source.
     * @param isProjectSchemaDirectory
     *            Is the current source directory a project source directory?
     * @throws IOException
     *             an I/O exception occurred.
     * @throws ParserConfigurationException
     *             the parse configuration has an error.
     * @throws SAXException
     *             a SAX Exception is detected.
     * @throws MojoExecutionException
     *             if the <xsd:schema /> element is not found or the attribute
     *             targetNamespace if this element is not found.
     */
    private void addCatalogEntry(FileWriter writer, File schemaDirectoryParam,
            boolean isProjectSchemaDirectory) throws IOException,
            ParserConfigurationException, SAXException,
            MojoExecutionException
    {
        // list() returns null when the directory is missing or not a directory. In that case
        // nothing is written and no error is raised. The listing is not recursive.
        String[] schemaFiles = schemaDirectoryParam.list();
        if (schemaFiles != null)
        {
            for (int i = 0; i < schemaFiles.length; i++)
            {
                getLog().debug(
                        "before top "
                                + schemaFiles[i].equals(this.outputXsdAllImportFile.getName()));
                // The generated import file is skipped by exact, case-sensitive name, in whatever
                // directory is scanned. Only names ending in ".xsd" are parsed.
                if (schemaFiles[i].endsWith(".xsd")
                        && !schemaFiles[i].equals(this.outputXsdAllImportFile.getName()))
                {
                    getLog().debug("top");
                    // PUBLIC entry
                    writer.write("PUBLIC \"");
                    // ID
                    writer.write(resolveNamespace(schemaDirectoryParam,
                            schemaFiles[i]));
                    writer.write("\" \"");
                    // File
                    if (!isProjectSchemaDirectory)
                    {
                        // Files from the "schemas" subdirectory get a relative prefix. For
                        // namespace "urn:a" and file "a.xsd" the line is: PUBLIC "urn:a"
                        // "schemas/a.xsd".
                        writer.write("schemas/");
                    }
                    writer.write(schemaFiles[i]);
                    writer.write("\"\n");
                }
            }
        }
    }

    /**
     * Add XSD import entry.
     * 
     * @param writer
     *            The <code>Writer</code> with the XSD file of imports.
     * @param schemaDirectoryParam
     *            The XSD Schema directory source.
     * @param isProjectSchemaDirectory
     *            Is the current source directory a project source directory?
     * @throws IOException
     *             an I/O exception occurred.
     * @throws ParserConfigurationException
     *             the parse configuration has an error.
     * @throws SAXException
     *             a SAX Exception is detected.
     * @throws MojoExecutionException
     *             if the <xsd:schema /> element is not found or the attribute
     *             targetNamespace if this element is not found.
     */
    private void addXsdEntry(Writer writer, File schemaDirectoryParam,
            boolean isProjectSchemaDirectory) throws IOException,
            ParserConfigurationException, SAXException,
            MojoExecutionException
    {
        // A null writer means no import entries are written.
        if (writer != null)
        {
            String[] schemaFiles = schemaDirectoryParam.list();
            if (schemaFiles != null)
            {
                for (int i = 0; i < schemaFiles.length; i++)
                {
                    getLog().debug(
                            schemaFiles[i] + " "
                                    + this.outputXsdAllImportFile.getName()
                                    + " "
                                    + schemaFiles[i]
                                            .equalsIgnoreCase(this.outputXsdAllImportFile.getName()));
                    // Same exclusion as the catalog: the name must equal the import file's name
                    // exactly. The equalsIgnoreCase result above only goes to the debug log.
                    if (schemaFiles[i].endsWith(".xsd") && !schemaFiles[i].equals(this.outputXsdAllImportFile.getName()))
                    {
                        // Writes, e.g., <xsd:import namespace="urn:a"/>. No schemaLocation is
                        // written.
                        writer.write("<xsd:import namespace=\"");
                        writer.write(resolveNamespace(schemaDirectoryParam,
                                schemaFiles[i]));
                        writer.write("\"/>\n");
                    }
                }
            }
        }
    }

    /**
     * Initial Wxsd file
     * 
     * @param wXsd
     *            the file writer.
     * @throws IOException
     *             an I/O exception occurred.
     */
    private void initWxsd(Writer wXsd) throws IOException
    {
        if (wXsd != null)
        {
            wXsd.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            wXsd.write("<xsd:schema targetNamespace=\"");
            // The generated schema always has this fixed target namespace.
            wXsd.write("http://www.sourceforge.net/itcb/catalogmaker/all");
            wXsd.write("\" elementFormDefault=\"qualified\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");
        }
    }

    /**
     * Close the XSD Schema catalog.
     * 
     * @param wXsd
     *            The XSD catalog.
     * @throws IOException
     *             throw it.
     */
    private void closeWxsd(Writer wXsd) throws IOException
    {
        if (wXsd != null)
        {
            wXsd.write("</xsd:schema>\n");
        }
    }

    /**
     * Resolve namespace for the xsd input file.
     * 
     * @throws IOException
     *             an I/O exception occurred.
     * @throws ParserConfigurationException
     *             the parser configuration has wrong.
     * @throws SAXException
     *             an SAXException occurred.
     * @throws MojoExecutionException
     *             if the <xsd:schema /> element or its targetNamespace
     *             attribute is not found.
     */
    private String resolveNamespace(File schemaDirectory, String file)
            throws ParserConfigurationException, SAXException, IOException,
            MojoExecutionException
    {
        getLog().debug(
                "Analysing XSD file : " + schemaDirectory.getAbsolutePath()
                        + "/" + file);
        File xsdFile = new File(schemaDirectory.getAbsolutePath()
                + "/" + file);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not resolve external entities from the parsed schemas
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        dbf.setNamespaceAware(true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // Each call parses the file anew. Files in the "schemas" subdirectory are parsed twice,
        // once for the catalog and once for the imports.
        Document doc = db.parse(xsdFile);

        // The element is matched by its XML Schema namespace, whatever prefix, or none, it is
        // written with.
        NodeList nodeList = doc.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "schema");

        if (nodeList.getLength() < 1)
        {
            throw new MojoExecutionException(
                    "A root element 'schema' must be defined");
        }

        // Only the first matching element is read; any later ones are ignored.
        NamedNodeMap nodeSchemaAttributes = nodeList.item(0).getAttributes();

        // An element with no attributes at all fails with the same message as a missing
        // targetNamespace.
        if (nodeSchemaAttributes.getLength() < 1)
        {
            throw new MojoExecutionException(
                    "An attribute targetNamespace must be defined in 'schema' element");
        }

        Node targetNamespace = nodeSchemaAttributes
                .getNamedItem("targetNamespace");
        if (targetNamespace == null)
        {
            throw new MojoExecutionException(
                    "An attribute targetNamespace must be defined in 'schema' element");
        }
        getLog().debug(
                "targetNamespace.getNodeValue() : "
                        + targetNamespace.getNodeValue());
        return targetNamespace.getNodeValue();
    }
}
