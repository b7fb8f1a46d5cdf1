package org.fendetec.updater;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * reads the modules that servers offer in extensions.xml, and saves and loads the modules seen in
 * updater.xml of the user extension folder, in the same format.
 */
public class XmlParser {
  private final Stat stat;

  public XmlParser(Stat stat) {
    this.stat = stat;
  }

  /**
   * return the extensions offered at the default URL and beside the information URL of each
   * installed module, one module per remote jar.
   */
  public ArrayList scanForExtensions(ArrayList installed) {
    // the default list is read first, so its entries win when another list offers the same remote
    // jar.
    ArrayList modules = readModules(null, getDefaultUrl(), "extension");
    for (int nd = 0; nd < installed.size(); nd++) {
      ModuleInfo module = (ModuleInfo) installed.get(nd);
      // only installed modules that give an information URL are asked.
      if (module.moduleUrl != null) {
        // resolved against the information URL: one ending in /ext/index.html gives
        // /ext/extensions.xml on the same host.
        addNewRemotes(modules, readModules(module.moduleUrl, "extensions.xml", "extension"));
      }
    }
    return modules;
  }

  /**
   * return the BlueJ releases offered at the default URL.
   */
  public ArrayList scanForBluej() {
    // only the <bluej> entries of the default list.
    return readModules(null, getDefaultUrl(), "bluej");
  }

  /**
   * return the modules saved by saveModuleInfo, none if nothing was saved.
   */
  public ArrayList loadSavedModuleInfo() {
    File savedFile = getSavedFile();
    if (savedFile.exists() == false) {
      return new ArrayList();
    }
    // tag null reads every entry; <bluej> entries come back as type 2, all others as type 8.
    return readModules(null, savedFile.toURI().toString(), null);
  }

  /**
   * write the modules of both lists to updater.xml.
   */
  public void saveModuleInfo(ArrayList newList, ArrayList savedList) {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = doc.createElement("extensions-list");
      doc.appendChild(root);
      // the new modules come first, then the saved ones; nothing is dropped when both hold the
      // same module.
      ArrayList modules = new ArrayList(newList);
      modules.addAll(savedList);
      for (int nd = 0; nd < modules.size(); nd++) {
        ModuleInfo module = (ModuleInfo) modules.get(nd);
        // only bit 2 decides: installed modules, type 4 or 8, are saved as <extension> and load
        // back as type 8.
        Element entry = doc.createElement(module.hasModuleType(2) ? "bluej" : "extension");
        addChild(entry, "name", module.moduleName);
        addChild(entry, "class", module.moduleClassName);
        // the remote version is saved, not the local one; a module no server offered gets no
        // version element.
        addChild(entry, "version", module.remoteVersion);
        addChild(entry, "url", module.remoteJarUrl);
        addChild(entry, "size", module.remoteByteSize);
        addChild(entry, "description", module.moduleDescription);
        root.appendChild(entry);
      }
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      // the whole file is replaced on each save.
      transformer.transform(new DOMSource(doc), new StreamResult(getSavedFile()));
      stat.updateDialog.logWriteln("XmlParser: saved " + modules.size() + " modules to " + getSavedFile());
    }
    catch (Exception e) {
      // a failed save is only logged; the caller is not told.
      stat.updateDialog.logWriteln("XmlParser: cannot save " + getSavedFile() + " " + e);
    }
  }

  private String getDefaultUrl() {
    // a BlueJ property may replace the URL of the default list.
    return stat.bluej.getBlueJPropertyString("extension.updater.defaultUrl",
        "http://www.bluej.org/extensions/extensions.xml");
  }

  private File getSavedFile() {
    return new File(stat.userExtensionsDir, "updater.xml");
  }

  /**
   * add the text child 'name' to the entry unless the value is unknown.
   */
  private void addChild(Element entry, String name, Object value) {
    // an unknown value writes no element, so getText gives null on loading and the field stays
    // null.
    if (value != null) {
      Element child = entry.getOwnerDocument().createElement(name);
      child.setTextContent(value.toString());
      entry.appendChild(child);
    }
  }

  /**
   * add the modules of 'found' whose remote jar is not in 'modules' yet.
   */
  private void addNewRemotes(ArrayList modules, ArrayList found) {
    for (int nd = 0; nd < found.size(); nd++) {
      ModuleInfo module = (ModuleInfo) found.get(nd);
      // a module counts as known when findRemoteModule finds it in 'modules'.
      if (stat.updateDialog.findRemoteModule(modules, module) == null) {
        modules.add(module);
      }
    }
  }

  /**
   * read the entries with the tag (all entries if tag is null) of the list at 'spec', resolved
   * against 'context'. a list that can't be read is logged and gives no modules.
   */
  private ArrayList readModules(URL context, String spec, String tag) {
    ArrayList modules = new ArrayList();
    try {
      // with a null context, spec must be an absolute URL.
      URL url = new URL(context, spec);
      stat.updateDialog.logWriteln("XmlParser: reading " + url);
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString());
      // only the direct children of the root are entries; the root's own name is not checked.
      NodeList entries = doc.getDocumentElement().getChildNodes();
      for (int nd = 0; nd < entries.getLength(); nd++) {
        if (entries.item(nd) instanceof Element) {
          Element entry = (Element) entries.item(nd);
          if ((tag == null) || tag.equals(entry.getTagName())) {
            // an entry that throws, e.g. a size that is not a number, ends the whole list: the
            // catch below returns no modules.
            modules.add(newModuleInfo(entry, url));
          }
        }
      }
      return modules;
    }
    catch (Exception e) {
      // an unreadable list, as when a server has no extensions.xml, just gives no modules.
      stat.updateDialog.logWriteln("XmlParser: cannot read " + spec + " " + e);
      return new ArrayList();
    }
  }

  /**
   * a module for an <extension> (user extension) or <bluej> (a BlueJ release) entry. its jar URL
   * is resolved against the URL of the list.
   */
  private ModuleInfo newModuleInfo(Element entry, URL listUrl) throws Exception {
    ModuleInfo module = new ModuleInfo();
    module.moduleName = getText(entry, "name");
    module.moduleClassName = getText(entry, "class");
    module.remoteVersion = getText(entry, "version");
    module.moduleDescription = getText(entry, "description");
    // a relative url is resolved against the list: other.jar beside /server/extensions.xml becomes
    // /server/other.jar.
    module.remoteJarUrl = new URL(listUrl, getText(entry, "url"));
    String size = getText(entry, "size");
    if (size != null) {
      // Long.valueOf throws on text that is not a whole number.
      module.remoteByteSize = Long.valueOf(size);
    }
    if ("bluej".equals(entry.getTagName())) {
      module.moduleType = 2;
      // BlueJ releases are downloaded to the temporary folder, extensions to the user extension
      // folder.
      module.moduleDownloadDir = stat.temporaryDir;
    }
    else {
      module.moduleType = 8;
      module.moduleDownloadDir = stat.userExtensionsDir;
    }
    // remote modules get only an update box, no delete box.
    module.updateCheckbox = new JCheckBox();
    return module;
  }

  /**
   * the trimmed text of the entry's first child with that name, null if it has none.
   */
  private String getText(Element entry, String name) {
    // getElementsByTagName searches the whole subtree in document order, not just the direct
    // children.
    NodeList children = entry.getElementsByTagName(name);
    if (children.getLength() == 0) {
      return null;
    }
    return children.item(0).getTextContent().trim();
  }
}
