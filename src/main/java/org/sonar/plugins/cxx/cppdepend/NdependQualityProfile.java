/*
 * Defines the built-in CppDepend profile for cxx by parsing the rules XML that NdependRulesFetcher
 * supplies and activating each /rules/rule/key in NdependRulesDefinition's repository. A failed
 * read or parse is logged, not thrown.
 */
package org.sonar.plugins.cxx.cppdepend;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.server.profile.BuiltInQualityProfilesDefinition;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The built-in quality profile "CppDepend" for language cxx: it activates each rule of the rules
 * XML that NdependRulesFetcher returns.
 */
public class NdependQualityProfile implements BuiltInQualityProfilesDefinition {

  private static final Logger LOG = LoggerFactory.getLogger(NdependQualityProfile.class);
  private final NdependRulesFetcher rulesFetcher;

  public NdependQualityProfile(NdependRulesFetcher rulesFetcher) {
    this.rulesFetcher = rulesFetcher;
  }

  @Override
  public void define(Context context) {
    NewBuiltInQualityProfile profile = context.createBuiltInQualityProfile("CppDepend", "cxx");
    // try-with-resources closes the fetched stream whether parsing succeeds or fails.
    try (InputStream rules = rulesFetcher.get()) {
      NodeList keys = (NodeList) XPathFactory.newInstance().newXPath().compile("/rules/rule/key")
          .evaluate(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(rules), XPathConstants.NODESET);
      for (int i = 0; i < keys.getLength(); i++) {
        // Trimmed so that whitespace around the key text in the XML does not produce a key that no
        // rule has.
        profile.activateRule(NdependRulesDefinition.REPOSITORY_KEY, keys.item(i).getTextContent().trim());
      }
    } catch (IOException | SAXException | ParserConfigurationException | XPathExpressionException e) {
      LOG.error("Failed to read the CppDepend rules for the profile", e);
    }
    // Outside the try, so the profile is still declared after a failure, holding only the rules
    // activated before it, possibly none.
    profile.done();
  }
}
