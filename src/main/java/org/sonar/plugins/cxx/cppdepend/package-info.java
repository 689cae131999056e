/**
 * Makes method parameters throughout this package non-null by default.
 */
@ParametersAreNonnullByDefault
package org.sonar.plugins.cxx.cppdepend;

import javax.annotation.ParametersAreNonnullByDefault;
