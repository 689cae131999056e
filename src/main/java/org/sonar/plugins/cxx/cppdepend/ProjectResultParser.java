/*
 * Reads a CppDepend XML report, selects the Project elements whose name attribute equals a given
 * name, and copies their project-level metrics into a ProjectMetrics. It also builds a JSON array
 * string with one object per Class child, skipping the __Globals pseudo-class. Callers create an
 * instance with fromFile and then call parse. Decimal commas in the report are turned into dots
 * before numbers are read.
 */
package org.sonar.plugins.cxx.cppdepend;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;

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

public class ProjectResultParser {

  private final Document doc;
  private final XPath xpath;
  private final ImmutableList.Builder<CppDependFileMetric> fileBuilder;
  private static final Logger LOG = LoggerFactory.getLogger(CppDependResultParser.class);

  ProjectResultParser(Document doc) {
    this.doc = doc;
    this.xpath = XPathFactory.newInstance().newXPath();
    this.fileBuilder = ImmutableList.builder();
  }

  /**
   * Create a ProjectResultParser instance from file
   *
   * @param file
   * @return ProjectResultParser
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  public static ProjectResultParser fromFile(File file) throws SAXException, IOException, ParserConfigurationException {
    // External general and parameter entities and external DTD loading are switched off, so
    // parsing reads only the given file.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return new ProjectResultParser(factory.newDocumentBuilder().parse(file));
  }

  /**
   * Get all the project nodes with the given name
   *
   * @return NodeList
   * @throws XPathExpressionException
   */
  @VisibleForTesting
  NodeList getQueries(String projectname) throws XPathExpressionException {
    // The name is passed as an XPath variable so quotes in it cannot alter the expression
    xpath.setXPathVariableResolver(variable -> projectname);
    // The resolver answers every variable with projectname; no matching project yields an empty
    // list.
    return (NodeList) xpath.compile("/Projects/Project[@name=$projectname]").evaluate(doc, XPathConstants.NODESET);
  }

  /**
   * Get all the Class rows
   *
   * @param queryNode
   * @return NodeList
   * @throws XPathExpressionException
   */
  NodeList getClasses(Node queryNode) throws XPathExpressionException {
    // The relative path selects only direct Class children of the given project node.
    return (NodeList) xpath.compile("Class").evaluate(queryNode, XPathConstants.NODESET);
  }
  

  public ProjectMetrics parse(String projectname) throws XPathExpressionException {

    NodeList queries = getQueries(projectname);
    ProjectMetrics pm = new ProjectMetrics();
    // Rows from all matching projects go into this one builder, joined by commas through the
    // firstRow flag.
    StringBuilder json = new StringBuilder(" [ ");
    boolean firstRow = true;
    // With several matching projects the scalar fields are overwritten on each pass, so the last
    // project's values remain; with none, every field keeps its default and json stays null.
    for (int i = 0; i < queries.getLength(); i++) {
   		 
      Node query = queries.item(i);
      NodeList rows = getClasses(queries.item(i));

      // getAttribute gives an empty string for a missing attribute, which makes parseFloat throw
      // NumberFormatException; a value such as "0,42" is read as 0.42.
      pm.Abstractness		   = Float.parseFloat(((Element) query).getAttribute("Abstractness").replace(',', '.'));
      pm.Instability		   = Float.parseFloat(((Element) query).getAttribute("Instability").replace(',', '.'));
      // Integer attributes get no comma replacement, so they must be plain whole numbers for
      // parseInt.
      pm.ac 		   = Integer.parseInt(((Element) query).getAttribute("ac"));
      pm.ec     = Integer.parseInt(((Element) query).getAttribute("ec"));
      pm.dist     = Float.parseFloat(((Element) query).getAttribute("dist").replace(',', '.'));
      pm.ndist     = Float.parseFloat(((Element) query).getAttribute("ndist").replace(',', '.'));
      pm.rc     = Float.parseFloat(((Element) query).getAttribute("RC").replace(',', '.'));
      pm.nbnamespaces     = Integer.parseInt(((Element) query).getAttribute("nbnspc"));
      
      
      for (int j = 0; j < rows.getLength(); j++) {
        Element row = (Element) rows.item(j);
        if (!row.getAttribute("name").equals("__Globals")) {
          if (!firstRow) json.append(",");
          firstRow = false;
      	  json.append(" {");
      	  json.append("\"name\":\"").append(row.getAttribute("name")).append("\",");
          // CC, LCOM and LCOMHS are written as quoted strings, while the counts, Level, Rank, DIT,
          // ac and ec below are bare numbers; for example CC="2,5" gives "CC":"2.5".
          json.append("\"CC\":\"").append(row.getAttribute("CC").replace(",", ".")).append("\",");
          json.append("\"LCOM\":\"").append(row.getAttribute("LCOM").replace(",", ".")).append("\",");
          json.append("\"LCOMHS\":\"").append(row.getAttribute("LCOMHS").replace(",", ".")).append("\",");
          json.append("\"NbFields\":").append(row.getAttribute("NbFields")).append(",");
          json.append("\"NbMethods\":").append(row.getAttribute("NbMethods")).append(",");
          json.append("\"Level\":").append(row.getAttribute("Level")).append(",");
          json.append("\"Rank\":").append(row.getAttribute("Rank").replace(",", ".")).append(",");
          json.append("\"DIT\":").append(row.getAttribute("DIT")).append(",");
          json.append("\"ac\":").append(row.getAttribute("ac")).append(",");
          json.append("\"ec\":").append(row.getAttribute("ec"));
          

          json.append("}");
        }
      }
      // The closing bracket goes on the stored copy only, so the rows of every match stay in one
      // array.
      LOG.debug(json.toString());


      // With two kept classes the stored text is the opening bracket, both objects separated by a
      // comma, then a closing bracket and a newline.
      pm.json = json.toString() + "]\n";
    }


    return pm;
  }
}
