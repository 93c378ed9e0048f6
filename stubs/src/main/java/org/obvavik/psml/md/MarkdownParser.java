// Stand-in for the maker's PSML library (org.obvavik.psml): only what this project calls.
package org.obvavik.psml.md;

import java.io.IOException;
import java.io.Reader;

import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;
import org.obvavik.psml.html.HTMLElement;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.model.PSMLText;

/**
 * Turns Markdown (CommonMark) into a PSML tree or an HTML tree.
 *
 * <p>The root element ("fragment" for PSML, "div" for HTML) holds the converted blocks:
 * <pre>
 * Markdown        PSML                         HTML
 * # Title         heading level="1"            h1
 * paragraph       para                         p
 * - item          list / item                  ul / li
 * 1. item         nlist [start] / item         ol [start] / li
 * *em* **strong** italic, bold                 em, strong
 * `code`          monospace                    code
 * ```lang         preformat [role="lang"]      pre / code [class="language-lang"]
 * &gt; quote         block label="quote"          blockquote
 * [a](href)       link href                    a href [title]
 * ![alt](src)     image src alt                img src alt
 * hard break      br                           br
 * ---             (left out)                   hr
 * </pre>
 * Paragraphs of tight list items are not wrapped; raw HTML is kept as text.
 */
public final class MarkdownParser {

  private final Parser parser = Parser.builder().build();

  /**
   * @param in The Markdown text
   * @return The PSML root element
   * @throws IOException If the text cannot be read
   */
  public PSMLElement parse(Reader in) throws IOException {
    PSMLElement root = new PSMLElement("fragment");
    children(this.parser.parseReader(in), root, PSML, false);
    return root;
  }

  /**
   * @param in The Markdown text
   * @return The HTML root element
   * @throws IOException If the text cannot be read
   */
  public HTMLElement parseToHTML(Reader in) throws IOException {
    HTMLElement root = new HTMLElement("div");
    children(this.parser.parseReader(in), root, HTML, false);
    return root;
  }

  /**
   * Builds a tree of one kind.
   */
  private interface Builder<E> {

    boolean isPSML();

    E add(E parent, String name);

    void attribute(E element, String name, String value);

    void text(E parent, String text);

  }

  private static final Builder<PSMLElement> PSML = new Builder<>() {
    @Override public boolean isPSML() { return true; }
    @Override public PSMLElement add(PSMLElement parent, String name) {
      PSMLElement e = new PSMLElement(name);
      parent.addNode(e);
      return e;
    }
    @Override public void attribute(PSMLElement element, String name, String value) { element.setAttribute(name, value); }
    @Override public void text(PSMLElement parent, String text) { parent.addNode(new PSMLText(text)); }
  };

  private static final Builder<HTMLElement> HTML = new Builder<>() {
    @Override public boolean isPSML() { return false; }
    @Override public HTMLElement add(HTMLElement parent, String name) {
      HTMLElement e = new HTMLElement(name);
      parent.addNode(e);
      return e;
    }
    @Override public void attribute(HTMLElement element, String name, String value) { element.setAttribute(name, value); }
    @Override public void text(HTMLElement parent, String text) { parent.addNode(new PSMLText(text)); }
  };

  private static <E> void children(Node parent, E target, Builder<E> b, boolean tight) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNext()) {
      node(n, target, b, tight);
    }
  }

  private static <E> void node(Node n, E target, Builder<E> b, boolean tight) {
    boolean psml = b.isPSML();
    if (n instanceof Heading heading) {
      int level = heading.getLevel();
      E e = b.add(target, psml ? "heading" : "h" + level);
      if (psml) b.attribute(e, "level", Integer.toString(level));
      children(n, e, b, false);
    } else if (n instanceof Paragraph) {
      if (tight) children(n, target, b, false);
      else children(n, b.add(target, psml ? "para" : "p"), b, false);
    } else if (n instanceof BulletList list) {
      children(n, b.add(target, psml ? "list" : "ul"), b, list.isTight());
    } else if (n instanceof OrderedList list) {
      E e = b.add(target, psml ? "nlist" : "ol");
      Integer start = list.getMarkerStartNumber();
      if (start != null && start != 1) b.attribute(e, "start", start.toString());
      children(n, e, b, list.isTight());
    } else if (n instanceof ListItem) {
      children(n, b.add(target, psml ? "item" : "li"), b, tight);
    } else if (n instanceof BlockQuote) {
      E e = b.add(target, psml ? "block" : "blockquote");
      if (psml) b.attribute(e, "label", "quote");
      children(n, e, b, false);
    } else if (n instanceof FencedCodeBlock block) {
      String info = block.getInfo();
      String lang = info == null || info.isBlank() ? "" : info.trim().split("\\s+")[0];
      code(target, b, block.getLiteral(), lang);
    } else if (n instanceof IndentedCodeBlock block) {
      code(target, b, block.getLiteral(), "");
    } else if (n instanceof ThematicBreak) {
      if (!psml) b.add(target, "hr");
    } else if (n instanceof HtmlBlock html) {
      b.text(b.add(target, psml ? "para" : "p"), html.getLiteral());
    } else if (n instanceof Text text) {
      b.text(target, text.getLiteral());
    } else if (n instanceof Code code) {
      b.text(b.add(target, psml ? "monospace" : "code"), code.getLiteral());
    } else if (n instanceof Emphasis) {
      children(n, b.add(target, psml ? "italic" : "em"), b, false);
    } else if (n instanceof StrongEmphasis) {
      children(n, b.add(target, psml ? "bold" : "strong"), b, false);
    } else if (n instanceof Link link) {
      E e = b.add(target, psml ? "link" : "a");
      b.attribute(e, "href", link.getDestination());
      if (!psml && link.getTitle() != null && !link.getTitle().isEmpty()) b.attribute(e, "title", link.getTitle());
      children(n, e, b, false);
    } else if (n instanceof Image image) {
      E e = b.add(target, psml ? "image" : "img");
      b.attribute(e, "src", image.getDestination());
      b.attribute(e, "alt", plainText(n));
    } else if (n instanceof SoftLineBreak) {
      b.text(target, "\n");
    } else if (n instanceof HardLineBreak) {
      b.add(target, "br");
    } else if (n instanceof HtmlInline html) {
      b.text(target, html.getLiteral());
    } else {
      // Anything else (e.g. link reference definitions) only contributes its children
      children(n, target, b, false);
    }
  }

  private static <E> void code(E target, Builder<E> b, String literal, String lang) {
    if (b.isPSML()) {
      E e = b.add(target, "preformat");
      if (!lang.isEmpty()) b.attribute(e, "role", lang);
      b.text(e, literal);
    } else {
      E code = b.add(b.add(target, "pre"), "code");
      if (!lang.isEmpty()) b.attribute(code, "class", "language-" + lang);
      b.text(code, literal);
    }
  }

  private static String plainText(Node node) {
    StringBuilder text = new StringBuilder();
    for (Node n = node.getFirstChild(); n != null; n = n.getNext()) {
      if (n instanceof Text t) text.append(t.getLiteral());
      else if (n instanceof Code c) text.append(c.getLiteral());
      else if (n instanceof SoftLineBreak || n instanceof HardLineBreak) text.append(' ');
      else text.append(plainText(n));
    }
    return text.toString();
  }

}
