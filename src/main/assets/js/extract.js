/*
 * Injected by ArticleFragment into the loaded article page, which then calls extract(). Returns
 * the text of the page, one paragraph (block element, line break or list item) a line, with a
 * line break before and after, so the quotes that evaluateJavascript puts around the result stay
 * on lines of their own; an empty string when the page has no text. NewsBodyExtractor keeps the
 * article's lines. No line comments: older Android versions load the code as a javascript: URL.
 */
function extract() {
  var SKIP = {SCRIPT: 1, STYLE: 1, NOSCRIPT: 1, IFRAME: 1, OBJECT: 1, EMBED: 1, TEMPLATE: 1,
    HEAD: 1, SVG: 1, CANVAS: 1, SELECT: 1, TEXTAREA: 1, BUTTON: 1, FORM: 1};
  var BLOCK = {P: 1, DIV: 1, BR: 1, LI: 1, UL: 1, OL: 1, DL: 1, DT: 1, DD: 1, H1: 1, H2: 1,
    H3: 1, H4: 1, H5: 1, H6: 1, BLOCKQUOTE: 1, PRE: 1, TABLE: 1, TR: 1, TD: 1, TH: 1,
    SECTION: 1, ARTICLE: 1, HEADER: 1, FOOTER: 1, NAV: 1, ASIDE: 1, MAIN: 1, FIGURE: 1,
    FIGCAPTION: 1, HR: 1, ADDRESS: 1, CENTER: 1};
  var lines = [];
  var line = '';
  function flush() {
    var text = line.replace(/\s+/g, ' ').replace(/^ | $/g, '');
    if (text.length > 0) {
      lines.push(text);
    }
    line = '';
  }
  function walk(node) {
    if (node.nodeType === 3) {
      line += node.nodeValue;
    } else if (node.nodeType === 1) {
      var name = node.nodeName.toUpperCase();
      if (SKIP[name]) {
        return;
      }
      if (BLOCK[name]) {
        flush();
      }
      for (var child = node.firstChild; child; child = child.nextSibling) {
        walk(child);
      }
      if (BLOCK[name]) {
        flush();
      }
    }
  }
  if (document.body) {
    walk(document.body);
  }
  flush();
  return lines.length > 0 ? '\n' + lines.join('\n') + '\n' : '';
}
