/*
 * Runs the CppDepend command-line tool on a project file with absolute XML and JSON report paths
 * as arguments, failing with CommandException on a missing project file or a negative exit code.
 */
package org.sonar.plugins.cxx.cppdepend;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.sonar.api.utils.command.Command;
import org.sonar.api.utils.command.CommandException;
import org.sonar.api.utils.command.CommandExecutor;

public class NDependExecutor {
  
  
  public void execute(String executable, String cdprojpath, File xmlReportFilePath,File jsonReportFilePath)  {
    Command cmd = Command.create(executable)
            .addArgument(cdprojpath)
            .addArgument(xmlReportFilePath.getAbsolutePath())      
            .addArgument(jsonReportFilePath.getAbsolutePath());
    File cdprojfile=new File(cdprojpath);
    // The command is built first so this exception can carry it.
    if(!cdprojfile.exists())
           throw new CommandException(cmd, "CppDepend execution failed: The cdproj file path is not valid "  , null);

    int exitCode = CommandExecutor.create().execute(cmd, TimeUnit.MINUTES.toMillis(100000));
    // Zero and positive exit codes return normally.
    if (exitCode < 0) {
      throw new CommandException(cmd, "CppDepend execution failed with exit code: " + exitCode, null);
    }
  }
}
