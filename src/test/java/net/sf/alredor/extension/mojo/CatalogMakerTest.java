/*
 * Checks the catalog goal against schema trees built in a temporary folder. Each test writes
 * schema files, then calls run(), which injects the source directory and two output files by
 * reflection and executes the goal. It then compares the written catalog text, the written import
 * schema, or the exception message.
 */
package net.sf.alredor.extension.mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the catalog goal the way Maven does: its three parameters injected into the fields, then
 * execute().
 */
public class CatalogMakerTest
{
    /**
     * Gives each test a fresh temporary folder, so fixed names such as "out" and "xsd" can each be
     * created once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesCatalogOfBothDirectories() throws Exception
    {
        File dir = schemasWithSubdirectory();
        // A non-.xsd file and a file named all.xsd are added here, but the expected catalog below
        // lists only a.xsd and schemas/b.xsd, so neither may produce an entry.
        write(new File(dir, "notes.txt"), schema("xsd:schema", "urn:notes"));
        write(new File(dir, "schemas/all.xsd"), schema("xsd:schema", "urn:all"));

        File out = tmp.newFolder("out");
        run(dir, out);

        assertEquals("PUBLIC \"urn:a\" \"a.xsd\"\nPUBLIC \"urn:b\" \"schemas/b.xsd\"\n",
                read(new File(out, "catalog.cat")));
    }

    @Test
    public void writesImportsOfSchemasSubdirectoryOnly() throws Exception
    {
        File out = tmp.newFolder("out");
        run(schemasWithSubdirectory(), out);

        // Only urn:b, from the schemas subdirectory, is expected as an import; urn:a from the root
        // a.xsd is not.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<xsd:schema targetNamespace=\"http://www.sourceforge.net/itcb/catalogmaker/all\""
                + " elementFormDefault=\"qualified\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + "<xsd:import namespace=\"urn:b\"/>\n"
                + "</xsd:schema>\n", read(new File(out, "all.xsd")));
    }

    @Test
    public void failsOnSchemaWithoutTargetNamespaceOrSchemaRoot() throws Exception
    {
        // Covers two failure cases: a schema root without targetNamespace, and an unprefixed root
        // element that declares no XML Schema namespace.
        assertFails("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"/>",
                "An attribute targetNamespace must be defined in 'schema' element");
        assertFails("<schema targetNamespace=\"urn:a\"/>", "A root element 'schema' must be defined");
    }

    private void assertFails(String content, String message) throws Exception
    {
        File dir = tmp.newFolder();
        write(new File(dir, "a.xsd"), content);
        try
        {
            run(dir, tmp.newFolder());
            // fail() throws an AssertionError, which the catch below does not handle, so a run
            // that succeeds makes the test fail.
            fail("no MojoExecutionException for " + content);
        }
        catch (MojoExecutionException e)
        {
            assertEquals(message, e.getMessage());
        }
    }

    private File schemasWithSubdirectory() throws IOException
    {
        // Can be called only once per test, because a second newFolder("xsd") in the same rule
        // folder would clash.
        File dir = tmp.newFolder("xsd");
        // the root is found whatever its prefix, or none
        write(new File(dir, "a.xsd"), schema("xs:schema", "urn:a"));
        write(new File(dir, "schemas/b.xsd"),
                "<schema targetNamespace=\"urn:b\" xmlns=\"http://www.w3.org/2001/XMLSchema\"/>");
        return dir;
    }

    private static void run(File schemasDirectory, File out) throws Exception
    {
        CatalogMaker mojo = new CatalogMaker();
        inject(mojo, "schemasDirectory", schemasDirectory);
        inject(mojo, "outputFile", new File(out, "catalog.cat"));
        inject(mojo, "outputXsdAllImportFile", new File(out, "all.xsd"));
        mojo.execute();
    }

    private static void inject(CatalogMaker mojo, String name, File value) throws Exception
    {
        // setAccessible lets the test set the field whatever its declared access, as Maven would.
        Field field = CatalogMaker.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(mojo, value);
    }

    private static String schema(String root, String namespace)
    {
        // Takes the prefix from the root name, e.g. "xs:schema" gives xmlns:xs; a root without a
        // colon makes substring throw.
        return "<" + root + " targetNamespace=\"" + namespace
                + "\" xmlns:" + root.substring(0, root.indexOf(':'))
                + "=\"http://www.w3.org/2001/XMLSchema\"/>";
    }

    private static void write(File file, String content) throws IOException
    {
        // Creates missing parent directories, so paths like "schemas/b.xsd" build the
        // subdirectory.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
