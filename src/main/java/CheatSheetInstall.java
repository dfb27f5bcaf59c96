import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CheatSheetInstall {

	// Member variables
	private static File wasHome;
	private static FileOutputStream fos;
	private static ArrayList restOfFiles;
	// Get the proper logger name.
	protected final static Logger logger = Logger.getLogger(CheatSheetInstall.class.getName());


	// Keep track of errors for reporting purposes.
	private static int errors = 0;

	public static void main(String[] args) throws IOException{
		JarFile jarFile = null;

		try {
			CheatSheetInstall cheatSheetInstall = new CheatSheetInstall();

			// Add a new FileHandler.
			FileHandler fh = new FileHandler("CheatSheetInstall.log");
			logger.addHandler(fh);

			// Get the WAS home directory as input.
			if (args.length < 1 || args[0].equalsIgnoreCase("-help") || args[0].equals("?")) {
				cheatSheetInstall.showHelp();
				return;
			} else {
				// The path is not resolved further; the systemApps check below is what confirms it
				// is a WebSphere home.
				wasHome = new File(args[0]);
				logger.info("The command line argument is: " + wasHome);
				if (!wasHome.exists()) {
					logger.severe("The following directory does not exist: " + wasHome);
					errors++;
					cheatSheetInstall.showHelp();
					return;
				}
			}

			// Sanity check to ensure we have the right path based on whether or not the systemApps directory exists.
			File systemApps = new File(wasHome.getAbsolutePath() + "/systemApps");
			if (!systemApps.exists()) {
				logger.severe("The following directory exists, but it is not the correct path to the WebSphere home: "
						+ wasHome);
				errors++;
				cheatSheetInstall.showHelp();
				return;
			}

			// Get the name of the jar file that we're running from.
			String fullJarName = cheatSheetInstall.getJarFileName();

			// Open the JarFile object so we can fish stuff out of it.
			jarFile = new JarFile(fullJarName);

			/******************************************************************/
			/* Parse the plugin.xml files and get the cheat sheet information */
			/* to be added to the admin console WAR file.  Also, build a list */
			/* of bundles whose cheat sheet entries could not be added.       */
			/******************************************************************/
			// Search the jar for all plugin.xml files.
			ArrayList plugins = cheatSheetInstall.searchForPlugin(jarFile, "plugin.xml");
			// Build a list of bundles whose cheat sheet entries could not be added.
			ArrayList pluginsWithoutCheatSheets = new ArrayList();
			// Each plugin.xml is handled on its own, so one failed bundle does not stop the others
			// from being merged.
			for (int i = 0; i < plugins.size(); i++) {
				// Get the plugin file name.
				String pluginFileName = plugins.get(i).toString();
				// Get a JarEntry object.
				JarEntry plugin = jarFile.getJarEntry(pluginFileName);
				if (plugin != null) {
					// Get the InputStream.
					InputStream is = jarFile.getInputStream(plugin);

					// Get the document builder, then build the document object. A plugin.xml that
					// does not parse is reported and its bundle is not merged.
					Document pluginDocument = null;
					try {
						pluginDocument = cheatSheetInstall.getDocumentBuilder().parse(is);
					} catch (SAXException e) {
						logger.severe(e.toString());
						errors++;
					}
					if (pluginDocument != null) {
						// Give the document to the parsePluginXML method for processing.
						ArrayList cheatSheetEntries = cheatSheetInstall.parsePluginXML(pluginDocument, false);

						// Add the list of cheat sheet entries to the plugin.xml file in the admin console.
						boolean successfullyAddedCheatSheetEntries = cheatSheetInstall.addCheatSheetEntries(cheatSheetEntries, pluginFileName);
						if (!successfullyAddedCheatSheetEntries) {
							// Keep only the first directory in the path, with its separator, which names
							// the bundle. A plugin.xml at the jar root names no bundle.
							int firstSeparatorIndex = pluginFileName.replace('\\', '/').indexOf('/');
							if (firstSeparatorIndex >= 0) {
								String bundlePath = pluginFileName.substring(0, firstSeparatorIndex + 1);
								pluginsWithoutCheatSheets.add(bundlePath);
							}
						}
					}
				} else {
					logger.info("The jar entry was not found: " + pluginFileName);
				}
			}

			// Choose a byte size of 1K.
			byte[] buf = new byte[1024];
			// Use the location that the WebSphere home is at to get the full path
			// to the admin console WAR file.
			String warFile = wasHome + "/systemApps/adminconsole.ear/adminconsole.war";
			for (int i = 0; i < restOfFiles.size(); i++) {
				String getTheFile = restOfFiles.get(i).toString();
				JarEntry je = jarFile.getJarEntry(getTheFile);
				boolean addIt = true;
				// Verify that the plugin.xml for the corresponding jar entry exists.
				for (int j = 0; j < pluginsWithoutCheatSheets.size(); j++) {
					if (je.getName().startsWith(pluginsWithoutCheatSheets.get(j).toString())) {
						logger.warning("NOT ADDING the following file because the corresponding plugin.xml could not be found: "
							    + je.getName());
						errors++;
						addIt = false;
						break;
					}
				}
				// Only files are written. Parent directories are created on demand just below.
				if (addIt && !je.isDirectory()) {
					getTheFile = je.getName();
					InputStream infile  = jarFile.getInputStream(je);
					// Create a File object that contains the path to the thing
					// we want.  We'll have two parts - the first part will be the
					// directory to the admin console and the second part will be
					// the full path to the file contained within the jar.
					File fileToAdd = new File(warFile, getTheFile);
					// Get the parent so we can determine if the directories need
					// to be created.  If they need to be created then we'll create
					// them now.
					File directoriesToAdd = new File(fileToAdd.getParent());
					if (directoriesToAdd != null && !directoriesToAdd.exists()) {
						directoriesToAdd.mkdirs();
					}
	                FileOutputStream fos = new FileOutputStream(fileToAdd);
					while (true) {
						int nBytes = infile.read(buf,0,
											 buf.length);
						// read returns -1 at end of stream. Because buf is non-empty, a 0 is not
						// expected here.
						if (nBytes <= 0) {
							logger.info("Adding file: "
										+ fileToAdd.getAbsolutePath());
							break;
						}
						fos.write(buf, 0, nBytes);
					}
					fos.close();
					infile.close();
				}
			}
		} catch (java.io.IOException e) {
			logger.severe(e.toString());
			errors++;
		} catch (Exception e) {
			logger.severe(e.toString());
			errors++;
		} finally {
			if (jarFile != null) {
				jarFile.close();
				logger.info(jarFile.getName() + " closed.");
				logger.info("Installation of cheat sheets complete.");
				logger.log(Level.INFO, "There were " + errors + " problems found during installation.");
				if (errors > 0) {
					logger.log(Level.INFO, "Please view the " + logger.getName() + ".log for details.");
				}
				// The exit status is 0 whether or not errors were counted. This exit is only
				// reached once the jar was opened; the earlier returns end main without it.
				System.exit(0);
			}
		}
	}

	CheatSheetInstall() {}

	private void showHelp() {
		System.out.println("Please enter the WebSphere home directory as a command line argument.");
		String osName = System.getProperty("os.name");
		if (osName.startsWith("Win")) {
			System.out.println("Example: java -jar cheatSheetInstall.jar " + "C:\\" + "WebSphere\\AppServer");
		} else {
			System.out.println("Example: java -jar cheatSheetInstall.jar " + "/usr" + "/WebSphere/AppServer");
		}
	}

	// Assumes that this is being executed from within a Jar.
	private ArrayList searchForPlugin(JarFile jar, String item) throws IOException {
		ArrayList plugins = new ArrayList();
		// restOfFiles is filled as a side effect of this search, and main reads it afterwards.
		// This method must therefore run before the copy loop.
		restOfFiles = new ArrayList();
		// Get list of JarEntry objects and load the ones we're interested in.
		Enumeration entries = jar.entries();
		while (entries.hasMoreElements()) {
			String fileName = entries.nextElement().toString();
			// Save the fully qualified path names of plugin.xml files.
			if (fileName.endsWith("plugin.xml")) {
				plugins.add(fileName);
			}
			// Save the fully qualified path names of files we want to put in the WAR,
			// but ignore the plugin.xml files, the class files and the stuff in the META-INF directory.
			else if (!fileName.toUpperCase().startsWith("META-INF") && !fileName.endsWith(".class")) {
				restOfFiles.add(fileName);
			}
		}
		return plugins;
	}

	private String getJarFileName() {
		String baseName = getClass().getName();
		// Reference the class so we can find the Jar file name in
		// the class path.
		String classToLoad = baseName + ".class";
		// The class is looked up through the system class loader, so its URL points into the jar
		// given to "java -jar".
		String fullJarName = ClassLoader.getSystemResource(classToLoad).toString();

		// Get what we want between us, which might be:
		// jar:file:C:/CheatSheetInstall/checkinterface.jar!/CheatSheetInstall.class
		// or:
		// jar:file:/test.jar!/Test.class
		fullJarName = fullJarName.substring("jar:file:".length(), fullJarName.indexOf("!/"));
		// The URL escapes characters such as spaces, so decode it back to the file path.
		fullJarName = URI.create(fullJarName).getPath();

		// Ensure it's something we can work with.  If we're on Windows, then determine
		// if we need to remove the leading forward slash.
		String os = System.getProperty("os.name");
		// On Windows the URL path looks like "/C:/dir/x.jar"; dropping the leading slash gives
		// "C:/dir/x.jar", which JarFile accepts.
		if (os.startsWith("Win")) {
			if (fullJarName != null && fullJarName.charAt(0) == '/') {
				fullJarName = fullJarName.substring(1);
			}
		}
		return fullJarName;
	}

	private ArrayList parsePluginXML(Document doc, boolean deleteCheatSheets) {
		ArrayList alCheatSheetElements = new ArrayList();
		try {
			NodeList list = doc.getElementsByTagName("extension");
			for (int k = 0; k < list.getLength(); k++) {
				// Save the Element object.
				Element elem = (Element) list.item(k);
				if (elem.getAttribute("point").equals("com.ibm.websphere.wsc.cheatsheet")) {
					// First get the parent of the Element object.
					Node parent = elem.getParentNode();
					// Save the Element object so we can later add it to the admin console copy of the plugin.xml file.
					alCheatSheetElements.add(elem);
					// If we were told to delete the cheat sheets then do so now.
					if (deleteCheatSheets) {
						parent.removeChild(elem);
						// getElementsByTagName returns a live NodeList, so removing elem shifts
						// the later items down by one; stepping k back keeps the next extension
						// from being skipped.
						k--;
					}
				}
			}
		} catch (Exception e) {
			logger.severe(e.toString());
			errors++;
		}
		return alCheatSheetElements;
	}

	private DocumentBuilder getDocumentBuilder() {
		try {
			DocumentBuilderFactory factory =
					DocumentBuilderFactory.newInstance();
			// Turn off validation.  We're not concerned with whether or not
			// the plugin.xml is "valid."
			factory.setValidating(false);
			// Do not resolve external entities.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			docBuilder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId)
						throws SAXException,
						IOException {
					// I need to ignore the DTD statement in the plugin.xml because
					// it references a local file that may not exist.
					if (systemId.endsWith(".dtd")) {
						// Any .dtd system id resolves to an empty XML prolog, so the parser never
						// opens the referenced DTD file. Returning null for other ids leaves the
						// parser's default resolution in place.
						return new InputSource(
								new ByteArrayInputStream(
										"<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
					} else {
						return null;
					}
				}
			});
			return docBuilder;
		} catch (Exception e) {
			logger.severe(e.toString());
			errors++;
		}
		return null;
	}

	private boolean addCheatSheetEntries(ArrayList cheatSheetEntries, String pluginFileName) {
		try {
			// Use the location that the WebSphere home is at to get the full path to the
			// admin console plugin.xml file.
			boolean successfullyAdded = false;
			// The admin console copy sits under WEB-INF with the same relative path as in the jar.
			// For example, "bundleA/plugin.xml" maps to
			// wasHome/systemApps/adminconsole.ear/adminconsole.war/WEB-INF/bundleA/plugin.xml.
			pluginFileName = wasHome
					+ "/systemApps/adminconsole.ear/adminconsole.war/WEB-INF/"
					+ pluginFileName;
			File fileToAdd = new File(pluginFileName);
			if (!fileToAdd.exists()) {
				logger.severe("The following plugin file does not exist: "
							  + fileToAdd.getAbsolutePath());
				errors++;
				return successfullyAdded;
			}

			logger.info("Updating file: " + fileToAdd.getAbsolutePath());

			// Get a DocumentBuilder object.
			DocumentBuilder docBuilder = getDocumentBuilder();

			// Create a Document object from the plugin.xml file in the admin console.
			Document adminConsoleDocument = docBuilder.parse(fileToAdd);
			// Delete the cheat sheets from this plugin.xml.
			parsePluginXML(adminConsoleDocument, true);

			// The whole document is written out after each append, so the file ends up holding
			// every imported entry. With an empty list the file is not rewritten here, and the
			// in-memory removal above never reaches disk.
			for (int m = 0; m < cheatSheetEntries.size(); m++) {
				// Import the cheat sheet entries into the admin console plugin.xml file.
				Node n = adminConsoleDocument.importNode((Element) cheatSheetEntries.get(m),
												true);
				// Add the cheat sheet entries to the admin console plugin.xml file.
				adminConsoleDocument.getDocumentElement().appendChild(n);
				// Generate the plugin.xml file.
				if (!serializeIt(adminConsoleDocument, fileToAdd)) {
					return false;
				}
			}

			// Add the copyright header back in.
			successfullyAdded = addCopyright(fileToAdd);
			return successfullyAdded;
		} catch (FileNotFoundException fnfe) {
			logger.severe(fnfe.toString());
			errors++;
		} catch (Exception e) {
			logger.severe(e.toString());
			errors++;
		}
		return false;
	}

	private boolean serializeIt(Document doc, File fileToAdd) {
		try {
			OutputFormat format = new OutputFormat(doc);
			format.setIndent(5);
			format.setIndenting(true);
			format.setPreserveSpace(true);
			format.setOmitDocumentType(false);
			format.setOmitComments(false);
			//To make sure empty attributes will be output with the XML.
			format.setPreserveEmptyAttributes(true);
			// A SYSTEM doctype of "plugin.dtd" makes the output carry the exact DOCTYPE line that
			// addCopyright looks for when placing the header.
			format.setDoctype(null, "plugin.dtd");
			//Create the FileOutputStream object
			fos = new FileOutputStream(fileToAdd.getAbsolutePath());
			//Set Up XML Serializer (XMLSerializer class)
			XMLSerializer serial = new XMLSerializer(fos, format);
			serial.asDOMSerializer();

			//To serialize the DOM, we start from the root element:
			Element element = doc.getDocumentElement();
			// Produces serialized XML of the element:<> and all its
			// descendants, printed on the Output stream.
			serial.serialize(element);
			fos.close();
			return true;
		} catch (Exception e) {
			logger.severe(e.toString());
			errors++;
		}
		return false;
	}

	private boolean addCopyright(File plugin_xml_file) throws IOException {
		String[] wsCheatSheetsInfo = {
				"<!--THIS PRODUCT CONTAINS RESTRICTED MATERIALS OF EXAMPLEVENDOR",
				"5724-i63, 5724-H88(C) COPYRIGHT ExampleVendor Ltd., 1997, 2004",
				"All Rights Reserved * Licensed Materials - Property of ExampleVendor",
				"US Government Users Restricted Rights - Use, duplication or disclosure",
				"restricted by GSA ADP Schedule Contract with ExampleVendor Ltd.-->"
		};

		BufferedReader reader = null;
		BufferedWriter writer = null;

		try {
			// Lines are copied to a temp file first, because opening a FileWriter on
			// plugin_xml_file would truncate it while it is still being read.
			File tempFile = File.createTempFile("plugin", ".tmp");
			tempFile.deleteOnExit();

			reader = new BufferedReader(new FileReader(plugin_xml_file));
			writer = new BufferedWriter(new FileWriter(tempFile));

			String line = reader.readLine();
			while (line != null) {
				writer.write(line, 0, line.length());
				writer.newLine();

				// The header goes right after the DOCTYPE line. It is written only when the first
				// non-blank line after that line is not already the first header line, so repeated
				// runs do not stack copies.
				if (line.trim()
						.equals("<!DOCTYPE plugin SYSTEM \"plugin.dtd\">")) {
					// Loop until we get a non-blank line.  We do this first so we can compare
					// the first copyright line with what we have in the array to see if the
					// file already contains the copyright.
					String line2 = reader.readLine();
					while (line2 != null && line2.trim().equals("")) {
						writer.write(line2, 0, line2.length());
						writer.newLine();
						line2 = reader.readLine();
					}
					if (!line2.trim().equals(wsCheatSheetsInfo[0])) {
						for (int k = 0; k < wsCheatSheetsInfo.length; k++) {
							writer.write(wsCheatSheetsInfo[k], 0, wsCheatSheetsInfo[k].length());
							writer.newLine();
						}
					}
					writer.write(line2, 0, line2.length());
					writer.newLine();
				}

				line = reader.readLine();
			}

			// Flush the temp file so it's ready to go.
			writer.flush();
			reader.close();
			writer.close();

			// Read back from the temp file and populate the plugin.xml file.
			reader = null;


			// Copy the header-augmented content back over the original file.
			reader = new BufferedReader(new FileReader(tempFile));
			writer = new BufferedWriter(new FileWriter(plugin_xml_file));

			line = reader.readLine();
			while (line != null) {
				writer.write(line, 0, line.length());
				writer.newLine();
				line = reader.readLine();
			}

			writer.flush();
			reader.close();
			writer.close();
			return true;

		} catch (IOException ie) {
			logger.severe(ie.toString());
			errors++;
		} catch (Exception e) {
			logger.severe(e.toString());
			errors++;
		} finally {
			if (reader != null) {
				reader.close();
			}

			if (writer != null) {
				writer.close();
			}
		}
		return false;
	}
}
