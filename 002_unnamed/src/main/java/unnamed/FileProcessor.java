/*
 * Works through PakWriter's pending list from its last entry back, copying or moving each path
 * into the folder that was current when run began. When the target name exists, it blocks on a
 * ProgressDialog's thread for an answer, unless an earlier answer applied to all. Failures are
 * appended to PakWriter.messages, which is shown in an InfoAlert at the end.
 */
package unnamed;

import ftpmid.FtpMid;

public final class FileProcessor implements Runnable {
        /**
         * Checked before each entry, so setting it from another thread stops the loop after the
         * current file.
         */
        public boolean cancelled = false;

        public FileProcessor()
        {
            cancelled = false;
        }

        public final void run()
        {
            boolean overwrite = false;
            boolean targetExists = false;
            // set once the user chose an "all" answer; no more questions are asked
            boolean applyToAll = false;
            boolean move;
            String currentPath = FtpMid.currentPath;

            while (PakWriter.pendingFiles.size() > 0 && !cancelled)
            {
                // moveFlags is indexed in step with pendingFiles; a flag of 1 moves the entry, and
                // any other value copies it.
                move = PakWriter.moveFlags.get(PakWriter.pendingFiles.size() - 1) == 1;
                String filePath = stripTrailingSlash((String)PakWriter.pendingFiles.elementAt(PakWriter.pendingFiles.size() - 1));
                String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                targetExists = FileOps.exists(currentPath + fileName);
                ProgressDialog aux = null;
                if (targetExists && !applyToAll)
                {
                    aux = new ProgressDialog(fileName, FtpMid.FileSelect);
                    FtpMid.dsp.setCurrent(aux);
                    aux.workerThread.start();
                    try
                    {
                        aux.workerThread.join();
                    }
                    catch (InterruptedException exp) { }
                    // overwrite is recomputed only when a prompt is shown, so after an "all"
                    // answer it keeps that answer: OK_ALL leaves it true for later clashes and
                    // SKIP_ALL leaves it false.
                    overwrite = false;
                    if (aux.result == aux.RESULT_OK || aux.result == aux.RESULT_OK_ALL)
                      overwrite = true;
                    // Cancel leaves the loop before the current entry is removed, so that entry
                    // stays in the pending list.
                    if (aux.result == aux.RESULT_CANCEL)
                      break;

                    if (aux.result == aux.RESULT_OK_ALL || aux.result == aux.RESULT_SKIP_ALL)
                        applyToAll = true;
                    FtpMid.dsp.setCurrent(PakWriter.returnScreen);
                }
                if (!targetExists || overwrite)
                {
                  // A false move flag still calls copyFileOrDirectory, but the source is kept.
                  if (!move)
                  {
                    if (!FileOps.copyFileOrDirectory(filePath, currentPath + fileName))
                        PakWriter.messages += Strings.text[85] + fileName + " " + Strings.text[24] + "\n\n";
                  }
                  else
                  {
                    if (FileOps.copyFileOrDirectory(filePath, currentPath + fileName))
                    {
                        // A moved directory is copied, but its source is kept and reported; only a
                        // plain file source is deleted after a successful copy.
                        if (FileOps.isDirectory(filePath))
                            PakWriter.messages += fileName + " " + Strings.text[70] + "\n\n";
                        else
                            FileOps.delete(filePath, true);
                    }
                    else
                        PakWriter.messages += Strings.text[85] + fileName + " " + Strings.text[25] + "\n\n";
                  }
                }
                PakWriter.removeAt(PakWriter.pendingFiles.size()-1);
            }
            PakWriter.returnScreen=null;
            FtpMid.dsp.setCurrent(new InfoAlert(PakWriter.messages));
        }
        /**
         * Turns "a/b/" into "a/b", so the name after the last slash is "b"; the path must not be
         * empty.
         */
        private static String stripTrailingSlash(String filePath)
        {
            if (filePath.charAt(filePath.length() - 1) == '/')
                return filePath.substring(0, filePath.length() - 1);
            return filePath;
        }
}
