package com.obvavik.ai.core;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.properties.GlobalSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.obvavik.ai.prompt.Prompt;
import net.obvavik.ai.prompt.PromptTemplate;

import org.eclipse.jdt.annotation.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The prompt templates of the server and the output of a filled prompt.
 *
 * <p>A template is the file <code>prompts/[id].xml</code> in the configuration folder:
 * <pre>{@code
 * <prompt>
 *   <system>You answer questions about {{group.title}}.</system>
 *   <message role="user">Summarise {{uri.path}}.</message>
 * </prompt>
 * }</pre>
 * with an optional <code>system</code> text and one or more messages (role <code>user</code> by
 * default), in which <code>{{name}}</code> placeholders are filled with the parameters of the request.
 */
public final class Prompts {

  /** The folder of the templates in the configuration folder. */
  public static final String FOLDER = "prompts";

  /**
   * One to 100 characters with no '.', '/' or '\', so an id used as a file name cannot leave the
   * prompts folder.
   */
  private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,100}");

  private Prompts() {}

  /**
   * @param id A prompt id
   * @return whether the id has the form of a prompt id (letters, digits, '-' and '_')
   */
  public static boolean isValidId(String id) {
    return ID.matcher(id).matches();
  }

  /**
   * Loads a prompt template from the configuration folder.
   *
   * @param id The prompt id, of a valid form
   * @return the template or <code>null</code> if there is no template with this id
   *
   * @throws IOException if the template cannot be read or is not a valid template
   */
  public static @Nullable PromptTemplate load(String id) throws IOException {
    File config = GlobalSettings.getConfigFolder();
    // Checked again because load is public and the id becomes part of a file path.
    if (config == null || !isValidId(id)) return null;
    File file = new File(new File(config, FOLDER), id + ".xml");
    // A missing file, or a folder named [id].xml, counts as an unknown prompt, not an error.
    if (!file.isFile()) return null;
    Element root;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Refusing any doctype means the template cannot declare entities or pull in external files.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      root = factory.newDocumentBuilder().parse(file).getDocumentElement();
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IOException("Invalid prompt template " + id, ex);
    }
    if (!"prompt".equals(root.getTagName())) throw new IOException("Invalid prompt template " + id);
    String system = null;
    List<Prompt.Message> messages = new ArrayList<>();
    // Only direct children of the root count; text, comments and unknown elements are skipped.
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE) continue;
      Element e = (Element) n;
      if ("system".equals(e.getTagName())) {
        // If there are several system elements, the last one wins.
        system = e.getTextContent().strip();
      } else if ("message".equals(e.getTagName())) {
        String role = e.getAttribute("role");
        // getAttribute returns "" when the attribute is missing, which falls back to "user"; other
        // roles are passed through unchecked.
        messages.add(new Prompt.Message(role.isEmpty() ? "user" : role, e.getTextContent().strip()));
      }
    }
    // A template without messages is an error, not null, so a broken template is told apart from
    // an unknown one.
    if (messages.isEmpty()) throw new IOException("Prompt template " + id + " has no message");
    return new PromptTemplate(system, messages);
  }

  /**
   * Prints a filled prompt: a <code>prompt</code> object with its system text and its messages.
   *
   * @param out    Where to print
   * @param prompt The filled prompt
   */
  public static void printPrompt(OutputPrinter out, Prompt prompt) {
    out.startObject("prompt");
    String system = prompt.getSystem();
    // A null system text is omitted, but an empty one is still printed.
    if (system != null) out.field("system", system, OutputPrinter.FieldOption.XML_ELEMENT);
    out.startCollection("messages");
    for (Prompt.Message message : prompt.getMessages()) {
      out.startObject("message");
      out.field("role", message.role());
      out.field("content", message.content(), OutputPrinter.FieldOption.XML_ELEMENT);
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

}
