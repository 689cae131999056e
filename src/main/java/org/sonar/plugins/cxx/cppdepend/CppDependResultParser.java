package org.sonar.plugins.cxx.cppdepend;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the rule violations from the CppDepend XML report: one per Issue element of each Query
 * element under a Project.
 */
public class CppDependResultParser {

  private final Document doc;
  private final XPath xpath;

  CppDependResultParser(Document doc) {
    this.doc = doc;
    this.xpath = XPathFactory.newInstance().newXPath();
  }

  /**
   * Create a CppDependResultParser instance from file
   *
   * @param file
   * @return CppDependResultParser
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  public static CppDependResultParser fromFile(File file) throws SAXException, IOException, ParserConfigurationException {
    // External entities and external DTDs are not loaded, so parsing reads only the given file.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return new CppDependResultParser(factory.newDocumentBuilder().parse(file));
  }

  /**
   * Get all the Query nodes
   *
   * @return NodeList
   * @throws XPathExpressionException
   */
  @VisibleForTesting
  NodeList getQueries() throws XPathExpressionException {
    // Absolute path: only Query elements directly under /Projects/Project are read.
    return (NodeList) xpath.compile("/Projects/Project/Query").evaluate(doc, XPathConstants.NODESET);
  }

  /**
   * Get all the Issue rows of a query
   *
   * @param queryNode
   * @return NodeList
   * @throws XPathExpressionException
   */
  NodeList getIssues(Node queryNode) throws XPathExpressionException {
    // Evaluated against the query node, so only its direct Issue children count.
    return (NodeList) xpath.compile("Issue").evaluate(queryNode, XPathConstants.NODESET);
  }

  /**
   * Parse the file and create the list with the violations
   *
   * @return A list of CppDepend errors
   * @throws XPathExpressionException
   */
  public List<CppDependError> parse() throws XPathExpressionException {
    ImmutableList.Builder<CppDependError> errorBuilder = ImmutableList.builder();
    NodeList queries = getQueries();

    for (int i = 0; i < queries.getLength(); i++) {
      // The query name gives both the rule key and the message of each of its issues.
      String name = ((Element) queries.item(i)).getAttribute("name");
      NodeList rows = getIssues(queries.item(i));

      for (int j = 0; j < rows.getLength(); j++) {
        Element row = (Element) rows.item(j);
        // A missing or non-numeric line puts the issue on the whole file.
        String line = row.getAttribute("line");
        // At most nine digits keeps parseInt within int range: 999999999 fits, and a ten-digit
        // line falls back to 0.
        errorBuilder.add(new CppDependError(RulesCreator.ruleKey(name), name, row.getAttribute("path"),
            line.matches("\\d{1,9}") ? Integer.parseInt(line) : 0));
      }
    }

    // The returned list is immutable, so callers cannot add to it.
    return errorBuilder.build();
  }

  /**
   * One violation of a rule in a source file; line 0 stands for the whole file.
   */
  public static class CppDependError {

    public final String ruleKey;
    public final String name;
    public final String path;
    public final int line;

    public CppDependError(String ruleKey, String name, String path, int line) {
      this.ruleKey = ruleKey;
      this.name = name;
      this.path = path;
      this.line = line;
    }
  }
}
