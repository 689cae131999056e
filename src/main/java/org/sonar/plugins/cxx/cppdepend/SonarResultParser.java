/*
 * Reads a CppDepend XML report and turns each FileMetrics element under /Projects/Project into a
 * CppDependFileMetric holding its path, line counts, comment count, complexity, API counts and
 * class and method counts. The CCDist/CC children of each element add their val attributes, in
 * document order, to that metric's CCDist list. Integer attributes that are missing or not whole
 * numbers are read as 0 instead of failing. Results accumulate in one list builder held by the
 * instance, so a second parse call returns the earlier metrics followed by new copies of them.
 */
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SonarResultParser {

  private final Document doc;
  private final XPath xpath;
  private final ImmutableList.Builder<CppDependFileMetric> fileBuilder;
  private static final Logger LOG = LoggerFactory.getLogger(CppDependResultParser.class);

  SonarResultParser(Document doc) {
    this.doc = doc;
    this.xpath = XPathFactory.newInstance().newXPath();
    this.fileBuilder = ImmutableList.builder();
  }

  /**
   * Create a SonarResultParser instance from file
   *
   * @param file
   * @return SonarResultParser
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  public static SonarResultParser fromFile(File file) throws SAXException, IOException, ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return new SonarResultParser(factory.newDocumentBuilder().parse(file));
  }

  /**
   * Get all the FileMetrics nodes
   *
   * @return NodeList
   * @throws XPathExpressionException
   */
  @VisibleForTesting
  NodeList getQueries() throws XPathExpressionException {
    // Matches FileMetrics elements of every project in the report, in document order.
    return (NodeList) xpath.compile("/Projects/Project/FileMetrics").evaluate(doc, XPathConstants.NODESET);
  }

  /**
   * Get all the CC distribution rows
   *
   * @param queryNode
   * @return NodeList
   * @throws XPathExpressionException
   */
  NodeList getCCRows(Node queryNode) throws XPathExpressionException {
    return (NodeList) xpath.compile("CCDist/CC").evaluate(queryNode, XPathConstants.NODESET);
  }

  /**
   * Any exception counts as not an integer, so null, empty and decimal text such as "3,5" all give
   * false.
   */
  boolean tryParseInt(String value) {
    try {
      Integer.parseInt(value);
      return true;
    } catch (Exception e) {
      // String is not an int
      return false;
    }
  }

  /**
   * The value is parsed twice, once to test and once to return; "abc" yields 0.
   */
  private int parseInt(String value) {
    if (tryParseInt(value)) {
      return Integer.parseInt(value);
    }

    return 0;
  }

  /**
   * Parse the file and create the list with the results
   *
   * @return A list of CppDepend file metrics
   * @throws XPathExpressionException
   */
  public List<CppDependFileMetric> parse() throws XPathExpressionException {
    NodeList queries = getQueries();

    for (int i = 0; i < queries.getLength(); i++) {
      Node query = queries.item(i);
      NodeList rows = getCCRows(queries.item(i));

      // A missing path attribute becomes an empty string.
      String path = ((Element) query).getAttribute("path");
      int nloc = this.parseInt(((Element) query).getAttribute("NLOC"));
      int ploc = this.parseInt(((Element) query).getAttribute("PLOC"));
      int pploc = this.parseInt(((Element) query).getAttribute("PPLOC"));
      int comments = this.parseInt(((Element) query).getAttribute("NBComments"));
      int cc = this.parseInt(((Element) query).getAttribute("CC"));
      int papi = this.parseInt(((Element) query).getAttribute("PAPI"));
      int upapi = this.parseInt(((Element) query).getAttribute("PUAPI"));
      int nbclasses = this.parseInt(((Element) query).getAttribute("NBClasses"));
      int nbmethods = this.parseInt(((Element) query).getAttribute("NBMethods"));
      // Each FileMetrics element counts as exactly one file.
      int nbfiles = 1;
      
      // The argument order here differs from the order the attributes were read above, so each
      // value must be matched by name when editing.
      CppDependFileMetric cppdependfm = new CppDependFileMetric(path,nbclasses,nbmethods,cc,comments,nloc,ploc,pploc,papi,upapi,nbfiles);
     
      for (int j = 0; j < rows.getLength(); j++) {
        Element row = (Element) rows.item(j);
        int mcc 	 	      = this.parseInt(row.getAttribute("val"));
        cppdependfm.CCDist.add(mcc);		
      }

      this.fileBuilder.add(cppdependfm);
      
    }

    // build returns an immutable list of everything added to the builder so far.
    return this.fileBuilder.build();
  }
}
