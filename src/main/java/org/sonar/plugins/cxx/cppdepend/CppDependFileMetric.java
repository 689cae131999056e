/*
 * Carries one source file's CppDepend measures to CppDependSensor, which finds the indexed file by
 * path and saves each field as a measure; the constructor sets every field except CCDist.
 */
package org.sonar.plugins.cxx.cppdepend;

import java.util.ArrayList;
import java.util.List;

/**
 * File-level metrics of one FileMetrics element, plus the method counts of its cyclomatic
 * complexity distribution.
 */
public class CppDependFileMetric {

    public String path;
    public int nbclasses;
    public int nbmethods;
    public int cc;
    public int comments;
    public int nloc;
    public int ploc;
    public int pploc;
    public int papi;
    public int upapi;
    public int nbfiles;
    /**
     * Method counts per complexity range, in the sensor's bound order; a shorter list leaves the
     * later ranges at zero, and entries past the seventh are ignored.
     */
    public List<Integer> CCDist = new ArrayList<>();

    public CppDependFileMetric(String path, int nbclasses, int nbmethods, int cc, int comments, int nloc, int ploc,
        int pploc, int papi, int upapi, int nbfiles) {
      this.path = path;
      this.nbclasses = nbclasses;
      this.nbmethods = nbmethods;
      this.cc = cc;
      this.comments = comments;
      this.nloc = nloc;
      this.ploc = ploc;
      this.pploc = pploc;
      this.papi = papi;
      this.upapi = upapi;
      this.nbfiles = nbfiles;
    }
}
